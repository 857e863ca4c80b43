// Stand-in for the app's backend server: accounts (password, SMS code, WeChat sign-in and the WeChat
// sns calls), uploads, catalogue, cart, orders and payment, wallet and coins, follows, reports.
package standin.backend

import java.math.BigDecimal
import java.net.URLEncoder

/**
 * Registers the handlers in the given route map. Each handler reads its parameters through p,
 * stops early through fail, and answers with Ok, Raw or a plain value. They all share one
 * in-memory store, so codes, tokens, carts, orders and follows made by one call are what the next
 * call sees.
 */
private val PHONE = Regex("1\\d{10}")
private const val CODE_TTL = 5 * 60_000L

internal fun shopRoutes(r: MutableMap<String, Route>) {
    r["login/userLogin"] = {
        val u = store.byPhone(p("phone").trim())
        if (u == null || u.password.isEmpty() || u.password != p("password")) fail("账号或密码错误")
        if (p("mqttClientId").isNotEmpty()) u.clientId = p("mqttClientId")
        Ok(store.userView(u, true, store.login(u)), "登录成功")
    }
    r["register/registerByUser"] = {
        val tel = p("telephone").trim()
        val name = p("name").trim().ifEmpty { tel }
        if (!tel.matches(PHONE)) fail("请输入正确的手机号")
        if (p("password").length < 6) fail("密码不能少于6位")
        if (store.byPhone(tel) != null || store.byPhone(name) != null) fail("该账号已注册")
        if (p("recommenderId").isNotEmpty() && p("recommenderId") !in store.users) fail("推荐人不存在")
        val u = User(store.newId(), name, "", p("password"), telephone = tel, addTime = now(),
            recommenderId = p("recommenderId"))
        store.users[u.userId] = u
        Ok(null, "注册成功")
    }
    r["login/sendCode"] = {
        val tel = p("phone").trim()
        if (!tel.matches(PHONE)) fail("请输入正确的手机号")
        val code = (100000 + (Math.random() * 900000).toInt()).toString()
        store.smsCodes[tel] = code to System.currentTimeMillis()
        println("SMS to $tel: 验证码 $code") // the SMS gateway's stand-in
        Ok(null, "验证码已发送")
    }
    r["login/wxOAuth"] = {
        val openId = p("openId")
        if (openId.isEmpty()) fail("微信授权失败")
        if (!q.containsKey("telephone")) {
            val u = store.users.values.firstOrNull { it.wxOpenId == openId } ?: fail("请先绑定手机号", data = 1)
            Ok(store.userView(u, true, store.login(u)), "登录成功")
        } else {
            val tel = p("telephone").trim()
            checkCode(tel, p("code"))
            if (store.users.values.any { it.wxOpenId == openId && it.telephone != tel }) fail("该微信已绑定其他手机号")
            val u = store.byPhone(tel) ?: User(store.newId(), tel, p("nickName").ifEmpty { "用户" + tel.takeLast(4) },
                telephone = tel, headUrl = p("headUrl"), addTime = now()).also { store.users[it.userId] = it }
            if (u.wxOpenId.isNotEmpty() && u.wxOpenId != openId) fail("该手机号已绑定其他微信")
            u.wxOpenId = openId
            if (u.headUrl.isEmpty()) u.headUrl = p("headUrl")
            Ok(store.userView(u, true, store.login(u)), "绑定成功")
        }
    }
    r["user/bindingPhoneNum"] = {
        val u = me()
        if (p("userId") != u.userId) fail("无权操作")
        val tel = p("telenumber").trim()
        checkCode(tel, p("code"))
        if (store.users.values.any { it.telephone == tel && it !== u }) fail("该手机号已被其他账号绑定")
        u.telephone = tel
        Ok(null, "绑定成功")
    }
    r["api/getLoginSign"] = {
        val u = store.users.values.firstOrNull { it.userName == p("userName") } ?: fail("用户不存在")
        Raw(linkedMapOf("errorCode" to "0000", "errorMsg" to "成功", "code" to "0000", "data" to store.mqttSign(u)))
    }
    // WeChat's sns calls: a code "<account>.<hex nonce>" from the WeChat stand-in names the account.
    r["sns/oauth2/access_token"] = {
        val code = p("code")
        val account = code.substringBeforeLast('.', "")
        when {
            // Unlike WeChat, which issues the code and answers with the openid of whoever
            // authorised, this accepts any "<account>.<hex>" code and hashes the account name into
            // the openid and unionid. One account therefore gets the same ids on every run. A used
            // code is refused for good, but there is no five-minute expiry as WeChat has.
            account.isEmpty() || !code.substringAfterLast('.').matches(Regex("[0-9a-fA-F]+")) ->
                Raw(linkedMapOf("errcode" to 40029, "errmsg" to "invalid code"))
            !store.wxCodesUsed.add(code) -> Raw(linkedMapOf("errcode" to 40163, "errmsg" to "code been used"))
            else -> {
                // The token is stored without an expiry and the refresh token is not stored at
                // all, so expires_in 7200 is never enforced here.
                val token = hex(16)
                store.wxTokens[token] = account
                Raw(linkedMapOf("access_token" to token, "expires_in" to 7200, "refresh_token" to hex(16),
                    "openid" to wxOpenId(account), "scope" to "snsapi_userinfo", "unionid" to wxUnionId(account)))
            }
        }
    }
    // Nickname, sex and location are fixed or taken from the account name rather than from a
    // WeChat profile, and headimgurl points at this server.
    r["sns/userinfo"] = {
        val account = store.wxTokens[p("access_token")]
        if (account == null || wxOpenId(account) != p("openid")) Raw(linkedMapOf("errcode" to 40001, "errmsg" to "invalid access_token"))
        else Raw(linkedMapOf("openid" to wxOpenId(account), "nickname" to account, "sex" to 0, "province" to "", "city" to "",
            "country" to "", "headimgurl" to store.base + "img/wx-${wxOpenId(account)}.png", "privilege" to listOf<String>(),
            "unionid" to wxUnionId(account)))
    }

    r["file/uploadFile"] = {
        me()
        val (name, bytes) = multipartFile(this) ?: fail("请选择文件")
        val path = "upload/" + store.newId() + "_" + name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        store.uploads[path] = bytes
        Ok(linkedMapOf("name" to name, "path" to store.base + path), "上传成功")
    }
    r["user/getById"] = { store.userView(me(), true, token) }
    r["user/getUserById"] = { store.userView(store.users[p("id")] ?: fail("用户不存在"), false) }
    r["member/getDetail"] = {
        val u = me()
        val next = store.seed.grades.firstOrNull { dec(it.orderAmount) > store.spent(u) }
        val percent = next?.let { store.spent(u).multiply(BigDecimal(100)).divide(dec(it.orderAmount), 0, java.math.RoundingMode.DOWN).toInt() } ?: 100
        linkedMapOf("member" to store.userView(u, true, token), "grades" to store.seed.grades, "percent" to percent)
    }
    r["user/updateHeadUrl"] = {
        val u = me()
        u.headUrl = p("headUrl").ifBlank { fail("头像地址为空") }
        Ok(null, "修改成功")
    }
    r["distributionteam/setMyTeam"] = {
        val u = me()
        u.team = mutableListOf(Team(p("name").ifBlank { fail("请输入团队名称") }, p("icon")))
        Ok(null, "设置成功")
    }
    r["login/regDevice"] = {
        val u = me()
        if (p("userId") != u.userId) fail("用户不匹配")
        if (p("deviceId").isEmpty() || p("registrationId").isEmpty()) fail("设备信息不完整")
        store.devices[p("deviceId")] = Triple(p("registrationId"), u.userId, p("deviceType").toIntOrNull() ?: 1)
        Ok(null, "注册成功")
    }
    r["version/getAndriodVersion"] = { store.version }
    r["setting/getLiveRoomCoverSetting"] = { store.seed.roomCover }
    r["article/getById"] = { store.seed.articles.firstOrNull { it.id == p("id") } ?: fail("文章不存在") }
    r["advertisement/getAllValiByAdZoneName"] = {
        store.seed.banners.filter { it.zone == p("adzoneName") }.map { linkedMapOf("linkurl" to it.linkurl, "resourceslink" to it.resourceslink) }
    }
    r["productCategory/getTree"] = {
        fun tree(parent: String): List<Category> = store.categories.filter { it.parentid == parent }.flatMap { listOf(it) + tree(it.id) }
        tree("0")
    }
    r["productCategory/getByParentId"] = { store.categories.filter { it.parentid == p("parentId").ifEmpty { "0" } } }
    r["product/getPageListForSearch"] = {
        fun under(id: String): Set<String> = setOf(id) + store.categories.filter { it.parentid == id }.flatMap { under(it.id) }
        var list = store.products.values.filter { it.status == 1 }
        p("keyword").trim().takeIf { it.isNotEmpty() }?.let { k -> list = list.filter { it.name.contains(k, true) || it.description.contains(k, true) } }
        p("categoryId").takeIf { it.isNotEmpty() }?.let { c -> val ids = under(c); list = list.filter { it.categoryId in ids } }
        p("minPrice").toBigDecimalOrNull()?.let { min -> list = list.filter { dec(it.price) >= min } }
        p("maxPrice").toBigDecimalOrNull()?.let { max -> list = list.filter { dec(it.price) <= max } }
        list = when (p("sortType")) {
            "1" -> list.sortedBy { dec(it.price) }
            "2" -> list.sortedByDescending { dec(it.price) }
            "3" -> list.sortedBy { it.saleCount }
            "4" -> list.sortedByDescending { it.saleCount }
            "5" -> list.sortedBy { it.addtime }
            "6" -> list.sortedByDescending { it.addtime }
            else -> list
        }
        page(list)
    }

    r["shoppingCart/getUserAll"] = {
        val u = me()
        linkedMapOf("list" to store.carts.values.filter { it.userId == u.userId }.map { c ->
            val p = store.products[c.productId]
            linkedMapOf("id" to c.id, "userId" to c.userId, "productId" to c.productId, "productName" to p?.name,
                "productPicture" to p?.pictures?.substringBefore(','), "count" to c.count, "addTime" to c.addTime,
                "buyPrice" to p?.price, "payType" to "", "source" to c.source, "productStatus" to p?.status?.toString())
        })
    }
    r["shoppingCart/updateCount"] = {
        val u = me()
        val c = store.carts[p("shoppingcartId")]?.takeIf { it.userId == u.userId } ?: fail("购物车中没有该商品")
        val count = p("count").toIntOrNull() ?: fail("数量有误")
        val product = store.products[c.productId] ?: fail("商品已下架")
        if (count < 1) fail("商品数量最低为1哦~")
        if (count > product.stock) fail("库存不足")
        c.count = count
        Ok(dec(product.price).toDouble(), "修改成功")
    }
    r["shoppingCart/deleteBatch"] = {
        val u = me()
        val ids = p("ids").split(',').map { it.trim() }.filter { store.carts[it]?.userId == u.userId }
        if (ids.isEmpty()) fail("请选择要删除的商品")
        ids.forEach { store.carts.remove(it) }
        Ok(null, "删除成功")
    }
    r["pay/orderPay"] = {
        val u = me()
        val o = store.orders[p("orderId")]?.takeIf { it.userId == u.userId } ?: fail("订单不存在")
        if (o.paid) fail("订单已支付")
        if (o.lines.any { l -> (store.products[l.productId]?.stock ?: 0) < l.count }) fail("库存不足")
        if (p("payType") == "wallet") {
            if (dec(u.balance) < o.total) fail("余额不足")
            u.balance = money(dec(u.balance) - o.total)
            store.markPaid(o, "wallet")
            Ok(null, "支付成功")
        } else payData(store, o.id, o.total, "订单" + o.id, p("payType"))
    }
    r["live/coinCategoryList"] = { store.seed.coinCategories.filter { it.status == "1" } }
    r["live/giftList"] = { linkedMapOf("virtualCurrency" to (user?.coin ?: 0).toString(), "giftList" to store.gifts) }
    r["wallet/recharge"] = {
        val u = me()
        val cat = store.seed.coinCategories.firstOrNull {
            it.status == "1" && dec(it.money).compareTo(dec(p("money"))) == 0 && it.coin == p("coin").trim()
        } ?: fail("充值金额有误")
        val rc = Recharge(store.newId(), u.userId, cat.money, cat.coin.toInt(), p("payType"))
        val data = payData(store, rc.id, dec(cat.money), "充值${cat.coin}兰币", p("payType"))
        store.recharges[rc.id] = rc
        data
    }
    // The payment provider's server notification to the notify address of payData: the trade is paid.
    r["pay/notify"] = {
        val no = p("out_trade_no")
        store.recharges[no]?.let { rc -> if (!rc.paid) { rc.paid = true; store.users[rc.userId]?.let { it.coin += rc.coin } } }
            ?: store.orders[no]?.let { if (!it.paid) store.markPaid(it, p("payType")) } ?: fail("订单不存在")
        "success"
    }
    r["relation/withdraw"] = {
        val u = me()
        val amount = dec(p("money"))
        if (amount <= BigDecimal.ZERO) fail("请输入正确的提现金额")
        if (amount > dec(u.balance)) fail("余额不足")
        u.balance = money(dec(u.balance) - amount)
        store.withdrawals += Withdrawal(u.userId, amount, "balance", "", now())
        Ok(null, "提现申请已提交")
    }
    r["relation/getWithdrawPagedList"] = {
        val u = me()
        page(store.withdrawals.filter { it.userId == u.userId && it.kind == "balance" }
            .map { linkedMapOf("money" to money(it.money), "addTime" to it.time) })
    }

    r["like/likeCount"] = { store.follows.count { it.second == p("sourceId") } }
    r["like/liked"] = { if ((me().userId to p("sourceId")) in store.follows) 1 else 0 }
    r["like/like"] = {
        val u = me()
        if (p("sourceId") == u.userId) fail("不能关注自己")
        if (p("sourceId") !in store.users) fail("用户不存在")
        if (!store.follows.add(u.userId to p("sourceId"))) fail("您已关注")
        Ok(store.follows.count { it.second == p("sourceId") }, "关注成功")
    }
    r["like/unLike"] = {
        if (!store.follows.remove(me().userId to p("sourceId"))) fail("您还未关注")
        Ok(store.follows.count { it.second == p("sourceId") }, "已取消关注")
    }
    r["report/report"] = {
        val u = me()
        store.reports += Triple(u.userId, p("content").ifBlank { fail("请选择举报内容") }, now())
        Ok(null, "举报成功，我们会尽快处理")
    }
}

private fun Req.checkCode(tel: String, code: String) {
    val sent = store.smsCodes[tel]
    if (sent == null || sent.first != code || System.currentTimeMillis() - sent.second > CODE_TTL) fail("验证码错误或已过期")
    store.smsCodes.remove(tel)
}

private fun wxOpenId(account: String) = "o" + sha("openid:$account").take(27)
private fun wxUnionId(account: String) = "u" + sha("unionid:$account").take(27)

/** What the app hands to the billing SDK: Alipay's order string, or WeChat's prepay fields. */
internal fun payData(store: Store, orderNo: String, amount: BigDecimal, subject: String, payType: String): Map<String, Any?> {
    val seed = store.seed
    val notify = store.base + "pay/notify?payType=" + payType
    return when (payType) {
        "alipayapp" -> {
            // The order string follows Alipay's field layout, but the notify URL and the fields
            // come from this server's seed.
            val params = linkedMapOf("app_id" to seed.alipayAppId,
                "biz_content" to Store.GSON.toJson(linkedMapOf("out_trade_no" to orderNo, "total_amount" to money(amount),
                    "subject" to subject, "product_code" to "QUICK_MSECURITY_PAY")),
                "charset" to "utf-8", "method" to "alipay.trade.app.pay", "notify_url" to notify, "sign_type" to "RSA2", "timestamp" to now(), "version" to "1.0")
            val text = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
            // The sign is a SHA-256 hex of the encoded text plus a fixed suffix, not the RSA2
            // signature that sign_type names, so Alipay's SDK or server would not accept this
            // order string.
            linkedMapOf("body" to text + "&sign=" + sha(text + "pay-standin"))
        }
        "wechatapp" -> {
            // The prepayid is made up locally from a hash, instead of coming from a WeChat Pay
            // unified order.
            val m = linkedMapOf("appid" to seed.wechatAppId, "partnerid" to seed.wechatPartnerId,
                "prepayid" to "wx" + sha(orderNo + now()).take(30), "noncestr" to hex(16),
                "timestamp" to (System.currentTimeMillis() / 1000).toString())
            // The sign is an uppercased 32-character prefix of a SHA-256 hash with no merchant
            // key. WeChat Pay instead signs the fields with MD5 or HMAC-SHA256 and a merchant key.
            // "package=Sign=WXPay" is hashed in but not returned as a field.
            m + ("sign" to sha(m.entries.joinToString("&") { "${it.key}=${it.value}" } + "&package=Sign=WXPay").take(32).uppercase()) +
                ("notify_url" to notify)
        }
        else -> fail("不支持的支付方式")
    }
}

/** The part named "file" of a multipart/form-data body: its file name and bytes. */
private fun multipartFile(req: Req): Pair<String, ByteArray>? {
    val boundary = req.contentType.substringAfter("boundary=", "").trim('"').ifEmpty { return null }
    val text = String(req.body, Charsets.ISO_8859_1)
    for (part in text.split("--$boundary")) {
        val end = part.indexOf("\r\n\r\n")
        if (end < 0) continue
        val headers = part.substring(0, end)
        if (!headers.contains("name=\"file\"")) continue
        val name = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: "file"
        return String(name.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) to
                part.substring(end + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }
    return null
}
