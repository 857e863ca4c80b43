// Stand-in for the app's backend server: live rooms (creation, entry and exit, products, explaining
// and flash sales), gifts and coins, bans and blacklists, co-host calls, PK between anchors, the
// anchor's gifts, sales and withdrawals; and the room messages only a server sends, into the room's
// IM group (group id = roomId) through the IM stand-in's ImServer.
package standin.backend

import com.tencent.imsdk.v2.ImServer
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Fills the shared route map with the live-room handlers; each handler is a Req extension, so it
 * reads query parameters through p and the caller through me or user, and it changes the in-memory
 * Store directly. Room state is kept in Room fields (status, online, applies, callUser, pkRoom,
 * mixType) and in the Store maps presence and pkRequests. The helpers leave, endCall, endPk and
 * closeRoom keep these in step: closing a room ends its PK and its call, drops pending PK requests
 * naming its anchor, clears presence and ends flash sales. Viewers learn of room events only
 * through IM messages sent by store.toRoom and ImServer. beginMixStream and stopMixStream only set
 * or clear room.mixType. A check that fails throws through fail, and BackendServer.answer turns
 * that into an error answer with its code and message.
 */
internal fun liveRoutes(r: MutableMap<String, Route>) {
    r["live/roomList"] = {
        val states = statuses("1,-1")
        store.rooms.values.filter { it.status in states }.sortedWith(compareByDescending<Room> { it.status }.thenByDescending { it.addTime })
            .map { store.liveView(it, user) }
    }
    r["live/myRoom"] = {
        val u = me()
        val states = statuses("0,1")
        store.rooms.values.filter { it.anchorId == u.userId && it.status in states }.sortedByDescending { it.addTime }
            .map { store.liveView(it, u) }
    }
    r["live/getPosterTemplate"] = { store.seed.posterTemplates }
    r["live/getAssistantList"] = { store.users.values.filter { it.hasRole(Store.ASSISTANT_ROLE) }.map { store.memberView(it) } }
    r["live/createRoom"] = {
        val u = me()
        if (!u.isAnchor) fail("您还不是主播，无法开播")
        val status = p("status").toIntOrNull()
        if (p("title").isBlank()) fail("请填写直播标题")
        if (status != 1 && status != -1) fail("直播状态有误")
        if (status == -1 && p("addTime").isBlank()) fail("请选择预计开始时间")
        val assistants = p("assistantIds").split(',').map { it.trim() }.distinct()
            .filter { store.users[it]?.hasRole(Store.ASSISTANT_ROLE) == true }
        val room = Room(store.newId(), u.userId, p("title").trim(), status, if (p("needCall") == "1") 1 else 2, p("liveImg"),
            p("preHeatPoster"), p("poster"), p("password"), assistants.toMutableList(), if (status == -1) p("addTime") else now())
        if (status == 1) liveRoomOf(u.userId)?.let { closeRoom(it) } // one live room per anchor
        store.rooms[room.id] = room
        store.createGroup(room)
        Ok(linkedMapOf("roomId" to room.id, "pullUrl" to store.pullUrl(room, u.userId), "pushUrl" to store.pushUrl(room),
            "playUrl" to store.flvUrl(room)), "创建成功")
    }
    r["live/addLiveProduct"] = {
        val u = me()
        val room = room()
        if (room.anchorId != u.userId) fail("无权操作")
        val ids = p("productIds").split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        ids.forEach { if (store.products[it]?.status != 1) fail("商品不存在或已下架") }
        ids.filter { id -> store.liveProducts.values.none { it.roomId == room.id && it.productId == id } }.forEach {
            val lp = LiveProduct(store.newId(), room.id, it, stock = store.products[it]!!.stock, addTime = now())
            store.liveProducts[lp.id] = lp
        }
        Ok(null, "添加成功")
    }
    r["live/productList"] = { store.liveProducts.values.filter { it.roomId == room().id }.map { store.liveProductView(it) } }
    r["live/getLiveProductById"] = { store.liveProductView(liveProduct(p("id"), user)) }
    r["live/getIntroduceLiveProduct"] = {
        val list = store.liveProducts.values.filter { it.roomId == room().id }
        (list.firstOrNull { it.explaining == 1 } ?: list.firstOrNull { it.status == 3 })?.let { store.liveProductView(it) }
    }
    r["live/introduceLiveProduct"] = {
        val u = me()
        val lp = liveProduct(p("id"), u)
        val room = managed(room(lp.roomId), u)
        if (p("stop") == "1") {
            stopExplaining(lp)
            Ok(null, "已停止讲解")
        } else {
            if (room.status != 1) fail("直播未开始")
            store.liveProducts.values.filter { it.roomId == room.id && it !== lp }.forEach { stopExplaining(it) }
            lp.explaining = 1
            if (lp.status != 3) lp.status = 2
            store.toRoom(room.id, "introduce", "正在讲解：" + store.products[lp.productId]?.name, u, mapOf("productId" to lp.id))
            Ok(null, "开始讲解")
        }
    }
    r["live/saveLiveProduct"] = {
        val u = me()
        val lp = liveProduct(p("id"), u)
        val room = managed(room(lp.roomId), u)
        val price = dec(p("price"))
        val stock = p("stock").toIntOrNull() ?: 0
        if (price <= BigDecimal.ZERO) fail("请输入正确的秒杀金额")
        if (stock <= 0) fail("请输入正确的秒杀数量")
        if (stock > (store.products[lp.productId]?.stock ?: 0)) fail("秒杀数量不能超过商品库存")
        lp.price = money(price)
        lp.stock = stock
        lp.status = 3
        store.toRoom(room.id, "goods", "秒杀开始：" + store.products[lp.productId]?.name, u, mapOf("productId" to lp.id))
        Ok(null, "设置成功")
    }
    r["live/stopLiveSale"] = {
        val u = me()
        val lp = liveProduct(p("id"), u)
        managed(room(lp.roomId), u)
        if (lp.status != 3) fail("该商品不在秒杀中")
        lp.status = 0
        lp.price = ""
        Ok(null, "秒杀已结束")
    }

    r["live/intoRoom"] = {
        val u = me()
        val room = room()
        if (u.userId in room.black) fail("您已被移出该直播间")
        if (room.status == 0) fail("直播已结束")
        if (u.userId == room.anchorId && p("anchor").isNotEmpty()) { // the anchor goes live (a scheduled room starts)
            liveRoomOf(u.userId)?.takeIf { it !== room }?.let { closeRoom(it) }
            room.status = 1
            room.wentLive = true
        }
        store.presence[u.userId]?.takeIf { it != room.id }?.let { store.rooms[it]?.let { old -> leave(old, u) } }
        store.presence[u.userId] = room.id
        room.online += u.userId
        room.maxOnline = maxOf(room.maxOnline, room.online.size)
        Ok(store.enterView(room, u), "进入直播间")
    }
    r["live/exitRoom"] = {
        leave(room(), me())
        Ok(null, "已退出直播间")
    }
    r["live/refreshLive"] = {
        val u = me()
        val room = (store.presence[u.userId] ?: liveRoomOf(u.userId)?.id)?.let { store.rooms[it] } ?: fail("您不在直播间")
        store.enterView(room, u)
    }
    r["live/getOnlineNumber"] = { room().online.size }
    r["live/getVideo"] = {
        store.playbackUrl(room()).let { if (it.isEmpty()) listOf() else listOf(linkedMapOf("url" to it)) }
    }
    r["live/closeRoom"] = {
        val u = me()
        val room = room()
        if (room.anchorId != u.userId) fail("无权操作")
        if (room.status == 0) fail("直播已结束")
        closeRoom(room)
        Ok(null, "直播已结束")
    }
    r["live/closeRoomAuth"] = {
        val u = me()
        val room = room()
        if (!u.hasRole(Store.ADMIN_ROLE)) fail("您没有权限关闭直播间")
        if (room.status == 0) fail("直播已结束")
        closeRoom(room)
        Ok(null, "已关闭该直播间")
    }
    r["live/callback"] = {
        store.mqttEvents[p("clientId")] = p("action") + " " + p("topic")
        Ok(null, "成功")
    }

    r["live/getBannedList"] = { room().banned.toList() }
    r["live/banned"] = {
        val u = me()
        val room = managed(room(), u)
        val target = store.users[p("userId")] ?: fail("用户不存在")
        if (target.userId == room.anchorId) fail("不能禁言主播")
        when (p("type")) {
            "1" -> room.banned += target.userId
            "2" -> room.banned -= target.userId
            else -> fail("操作类型有误")
        }
        val on = p("type") == "1"
        ImServer.muteMember(room.id, target.userId, on)
        store.toRoom(room.id, "banned", target.nickName + if (on) "被管理员禁言" else "被解除禁言", null, mapOf("userId" to target.userId))
        Ok(null, if (on) "已禁言" else "已解除禁言")
    }
    r["live/black"] = {
        val u = me()
        val room = managed(room(), u)
        val target = store.users[p("userId")] ?: fail("用户不存在")
        if (target.userId == room.anchorId) fail("不能拉黑主播")
        room.black += target.userId
        leave(room, target)
        // one-to-one: every room screen leaves when kickOut's message is its roomId
        ImServer.sendC2CText(target.userId, store.imMessage("kickOut", room.id))
        ImServer.kick(room.id, target.userId)
        Ok(null, "已拉黑")
    }
    r["live/bannedAll"] = {
        val u = me()
        val room = managed(room(), u)
        val on = when (p("bannedType")) { "1" -> true; "2" -> false; else -> fail("操作类型有误") }
        ImServer.muteAll(room.id, if (on) System.currentTimeMillis() + 1000L * (p("expire").toIntOrNull()?.takeIf { it > 0 } ?: 86400) else 0)
        store.toRoom(room.id, if (on) "bannedAll" else "unbannedAll", if (on) "主播开启了全员禁言" else "主播解除了全员禁言")
        Ok(null, if (on) "已开启全员禁言" else "已解除全员禁言")
    }

    r["live/giftReward"] = {
        val u = me()
        val room = room() // the gift goes to this room's anchor, whatever anchorId says
        if (room.status != 1) fail("直播未开始，暂不能送礼")
        if (u.userId == room.anchorId) fail("不能给自己送礼物")
        val gift = store.gifts.firstOrNull { it.id == p("giftId") } ?: fail("礼物不存在")
        val coin = gift.coin.toIntOrNull() ?: 0
        if (u.coin < coin) fail("兰币不足，请先充值")
        u.coin -= coin
        store.giftRecords += GiftRecord(room.id, room.anchorId, u.userId, gift.id, coin, now())
        store.toRoom(room.id, "gift", "送出了" + gift.name, u, mapOf("giftName" to gift.name, "giftNumber" to "1", "giftType" to gift.icon))
        Ok(store.giftRecords.count { it.roomId == room.id && it.senderId == u.userId && it.giftId == gift.id }.toString(), "赠送成功")
    }
    r["live/getLiveGiftSort"] = {
        val id = p("roomId")
        store.giftRecords.filter { id.isEmpty() || it.roomId == id }.groupBy { it.senderId }
            .map { (sender, list) -> giftView(sender, list) }.sortedByDescending { it["coin"].toString().toInt() }
    }
    r["live/myLiveGift"] = { myGifts(store.giftRecords.filter { it.anchorId == me().userId }) }
    r["live/myLiveGiftByRoomId"] = {
        val u = me()
        val room = room()
        if (room.anchorId != u.userId && !u.hasRole(Store.ADMIN_ROLE)) fail("无权查看")
        myGifts(store.giftRecords.filter { it.roomId == room.id })
    }
    r["liveAnchor/getDetail"] = {
        val u = anchor()
        val records = store.giftRecords.filter { it.anchorId == u.userId }
        val earned = earned(u)
        linkedMapOf("giftMoney" to money(earned - withdrawn(u)), "giftTotalCoin" to records.sumOf { it.coin }.toString(),
            "giftTotalNum" to records.size.toString(), "giftTotalMoney" to money(earned))
    }
    r["liveAnchor/withdraw"] = {
        val u = anchor()
        val amount = dec(p("money"))
        if (amount <= BigDecimal.ZERO) fail("请输入正确的提现金额")
        if (p("openId").isEmpty()) fail("请先授权微信")
        if (amount > earned(u) - withdrawn(u)) fail("可提现金额不足")
        store.withdrawals += Withdrawal(u.userId, amount, "anchor", p("openId"), now())
        Ok(null, "提现申请已提交")
    }
    r["live/mySale"] = {
        val u = me()
        val rooms = store.rooms.values.filter { it.anchorId == u.userId && (it.wentLive || sales(it).isNotEmpty()) }
            .sortedByDescending { it.addTime }
        val records = rooms.map { room ->
            val orders = sales(room)
            linkedMapOf("id" to room.id, "title" to room.title, "name" to room.title, "addTime" to room.addTime,
                "closeTime" to room.closeTime, "billNum" to orders.size.toString(), "moneyTotal" to money(total(orders)),
                "saleNum" to orders.sumOf { o -> o.lines.sumOf { it.count } }.toString())
        }
        val all = rooms.flatMap { sales(it) }
        page(records, linkedMapOf("moneyTotal" to money(total(all)), "billNum" to all.size.toString(),
            "saleNum" to all.sumOf { o -> o.lines.sumOf { it.count } }.toString()))
    }
    r["live/myRoomSale"] = {
        val u = me()
        val room = room()
        if (room.anchorId != u.userId) fail("无权查看")
        val orders = sales(room)
        page(store.liveProducts.values.filter { it.roomId == room.id }.map { store.liveProductView(it) },
            linkedMapOf("moneyTotal" to money(total(orders)), "billNum" to orders.size.toString(),
                "saleNum" to orders.sumOf { o -> o.lines.sumOf { it.count } }.toString()))
    }

    // co-host calls
    r["live/applyCall"] = {
        val u = me()
        val room = room()
        if (room.status != 1) fail("直播未开始")
        if (room.needCall != 1) fail("该直播间未开启连麦")
        if (u.userId == room.anchorId) fail("主播不能申请连麦")
        if (store.presence[u.userId] != room.id) fail("请先进入直播间")
        if (room.callUser == u.userId) fail("您正在连麦中")
        room.applies[u.userId] = p("isAudio") == "1"
        store.toRoom(room.id, "applyCall", room.applies.size.toString(), u)
        Ok(null, "申请成功，请等待主播同意")
    }
    r["live/getApplyCallList"] = {
        val room = managed(room(), me())
        room.applies.mapNotNull { (id, audio) -> store.users[id]?.let { store.memberView(it, if (audio) "audio" else "video") } }
    }
    r["live/acceptCall"] = {
        val u = me()
        val room = managed(room(), u)
        val audio = room.applies[p("userId")] ?: fail("该观众已取消申请")
        if (room.callUser.isNotEmpty()) fail("当前正在连麦中")
        if (room.pkRoom.isNotEmpty()) fail("PK中，暂不能连麦")
        room.applies.remove(p("userId"))
        room.callUser = p("userId")
        room.callAudio = audio
        store.toRoom(room.id, "acceptCall", if (audio) "audio" else "video", store.users[room.callUser])
        Ok(null, "已接受连麦")
    }
    r["live/stopCall"] = {
        val u = me()
        val room = room()
        if (room.callUser.isEmpty()) fail("当前没有连麦")
        if (u.userId != room.callUser) managed(room, u)
        endCall(room)
        Ok(null, "连麦已结束")
    }
    r["live/getStreamUrl"] = {
        val u = me()
        val room = room()
        if (q.containsKey("userId")) { // a co-host's stream
            if (room.callUser.isEmpty() || room.callUser != p("userId")) fail("连麦已结束")
            val stream = room.id + "_" + room.callUser
            Ok(linkedMapOf("rtcPushUrl" to if (u.userId == room.callUser) store.rtc("push", stream, u.userId) else "",
                "rtcPullUrl" to store.rtc("play", stream, u.userId)), "连麦中")
        } else { // the anchor's stream of a room in PK
            if (room.pkRoom.isEmpty()) fail("PK已结束")
            Ok(linkedMapOf("rtcPushUrl" to "", "rtcPullUrl" to store.rtc("play", room.id, u.userId)), "PK中")
        }
    }
    r["live/beginMixStream"] = {
        val room = liveRoomOf(me().userId) ?: fail("您还未开播")
        when (p("type")) {
            "call" -> if (room.callUser.isEmpty()) fail("当前没有连麦")
            "pk" -> if (room.pkRoom.isEmpty()) fail("当前没有PK")
            else -> fail("混流类型有误")
        }
        room.mixType = p("type")
        Ok(null, "混流已开始")
    }
    r["live/stopMixStream"] = { // the app passes its roomId as type: stop whatever the room mixes
        val room = liveRoomOf(me().userId) ?: fail("您还未开播")
        if (room.mixType.isEmpty()) fail("当前没有混流")
        room.mixType = ""
        Ok(null, "混流已停止")
    }

    // PK between anchors of co-host rooms
    r["live/getAnchorList"] = {
        val u = me()
        store.rooms.values.filter { it.status == 1 && it.needCall == 1 && it.anchorId != u.userId }
            .mapNotNull { room -> store.users[room.anchorId]?.let { store.memberView(it, if (busy(room)) "2" else "1") } }
    }
    r["live/applyPK"] = {
        val u = me()
        val mine = pkRoomOf(u.userId) ?: fail("请先开启连麦直播")
        val target = store.users[p("targetUserId")] ?: fail("主播不存在")
        if (target.userId == u.userId) fail("不能和自己PK")
        val theirs = pkRoomOf(target.userId) ?: fail("对方未在直播")
        if (busy(mine)) fail("您正在连麦或PK中")
        if (busy(theirs)) fail("对方正在连麦或PK中")
        store.pkRequests[u.userId] = target.userId
        store.toRoom(theirs.id, "applyPK", target.userId, u)
        Ok(null, "PK邀请已发送")
    }
    r["live/acceptPK"] = {
        val u = me()
        val source = p("sourceUserId")
        if (store.pkRequests[source] != u.userId) fail("PK邀请已失效")
        val theirs = pkRoomOf(source) ?: fail("对方已下播")
        val mine = pkRoomOf(u.userId) ?: fail("请先开启连麦直播")
        if (busy(mine) || busy(theirs)) fail("连麦或PK中，暂不能PK")
        store.pkRequests.remove(source)
        mine.pkRoom = theirs.id
        theirs.pkRoom = mine.id
        store.toRoom(theirs.id, "acceptPK", mine.id, u)
        Ok(null, "已接受PK")
    }
    r["live/rejectPK"] = {
        val u = me()
        val source = p("sourceUserId")
        if (store.pkRequests[source] != u.userId) fail("PK邀请已失效")
        store.pkRequests.remove(source)
        pkRoomOf(source)?.let { store.toRoom(it.id, "stopPK", source, u) } // the request ends
        Ok(null, "已拒绝PK")
    }
    r["live/notifyStartPk"] = {
        val u = me()
        val mine = liveRoomOf(u.userId)
        val other = mine?.pkRoom?.let { store.rooms[it] }
        when {
            !q.containsKey("isStart") -> { // the other side ended the PK: end it here too
                if (mine != null && other != null) endPk(mine, u)
                Ok(null, "PK已结束")
            }
            mine == null || other == null || other.anchorId != p("targetUserId") -> fail("PK已结束")
            p("isStart") == "1" -> {
                store.toRoom(mine.id, "newPkStream", other.id, store.users[other.anchorId])
                store.toRoom(other.id, "newPkStream", mine.id, u)
                Ok(null, "PK开始")
            }
            else -> {
                endPk(mine, u)
                Ok(null, "PK已结束")
            }
        }
    }
    r["live/notifyPK"] = {
        if (liveRoomOf(me().userId)?.pkRoom.isNullOrEmpty()) fail("当前没有PK")
        Ok(null, "已通知对方")
    }
    r["live/stopPk"] = {
        val u = me()
        val mine = liveRoomOf(u.userId)?.takeIf { it.pkRoom.isNotEmpty() } ?: fail("当前没有PK")
        endPk(mine, u)
        Ok(null, "PK已结束")
    }
}

private fun Req.statuses(default: String) = p("status").ifBlank { default }.split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()

private fun Req.liveRoomOf(userId: String) = store.rooms.values.lastOrNull { it.anchorId == userId && it.status == 1 }

private fun Req.pkRoomOf(userId: String) = liveRoomOf(userId)?.takeIf { it.needCall == 1 }

private fun busy(room: Room) = room.pkRoom.isNotEmpty() || room.callUser.isNotEmpty()

private fun Req.anchor(): User = me().also { if (!it.isAnchor) fail("您还不是主播") }

/** The room, if the user may run it: its anchor, one of its assistants, or an administrator. */
private fun managed(room: Room, u: User): Room {
    if (u.userId != room.anchorId && u.userId !in room.assistantIds && !u.hasRole(Store.ADMIN_ROLE)) fail("无权操作")
    return room
}

/** A room product by its id, or else by its product id in the room the user is in or runs. */
private fun Req.liveProduct(id: String, u: User?): LiveProduct = store.liveProducts[id] ?: run {
    val roomId = u?.let { store.presence[it.userId] ?: liveRoomOf(it.userId)?.id }
    store.liveProducts.values.firstOrNull { it.roomId == roomId && it.productId == id }
} ?: fail("直播商品不存在")

private fun stopExplaining(lp: LiveProduct) {
    lp.explaining = 0
    if (lp.status == 2) lp.status = 1
}

private fun Req.leave(room: Room, u: User) {
    room.online -= u.userId
    room.applies.remove(u.userId)
    store.presence.remove(u.userId, room.id)
    if (room.callUser == u.userId) endCall(room)
}

private fun Req.endCall(room: Room) {
    val who = store.users[room.callUser]
    room.callUser = ""
    if (room.mixType == "call") room.mixType = ""
    store.toRoom(room.id, "stopCall", "连麦已结束", who)
}

/** Ends a PK: both rooms go back to one stream; the other anchor is told the PK stopped. */
private fun Req.endPk(mine: Room, by: User) {
    val other = store.rooms[mine.pkRoom]
    for (room in listOfNotNull(mine, other)) {
        room.pkRoom = ""
        if (room.mixType == "pk") room.mixType = ""
        store.toRoom(room.id, "removePkStream", room.anchorId, store.users[room.anchorId])
    }
    if (other != null) store.toRoom(other.id, "stopPK", other.anchorId, by)
}

private fun Req.closeRoom(room: Room) {
    store.users[room.anchorId]?.let { a -> if (room.pkRoom.isNotEmpty()) endPk(room, a) }
    if (room.callUser.isNotEmpty()) endCall(room)
    store.pkRequests.entries.removeIf { it.key == room.anchorId || it.value == room.anchorId }
    room.applies.clear()
    room.status = 0
    room.closeTime = now()
    room.online.clear()
    store.presence.values.removeIf { it == room.id }
    store.liveProducts.values.filter { it.roomId == room.id }.forEach { stopExplaining(it); if (it.status == 3) it.status = 0 }
    store.toRoom(room.id, "endTopic", "直播已结束")
}

private fun Req.sales(room: Room) = store.orders.values.filter { it.paid && it.source == room.id }

private fun total(orders: List<Order>) = orders.fold(BigDecimal.ZERO) { s, o -> s + o.total }

private fun Req.earned(u: User) = BigDecimal(store.giftRecords.filter { it.anchorId == u.userId }.sumOf { it.coin })
    .divide(BigDecimal(store.seed.coinsPerYuan), 2, RoundingMode.DOWN)

private fun Req.withdrawn(u: User) = store.withdrawals.filter { it.userId == u.userId && it.kind == "anchor" }
    .fold(BigDecimal.ZERO) { s, w -> s + w.money }

private fun Req.giftView(sender: String, list: List<GiftRecord>): Map<String, Any?> {
    val u = store.users[sender]
    val gift = store.gifts.firstOrNull { it.id == list.first().giftId }
    return linkedMapOf("coin" to list.sumOf { it.coin }.toString(), "num" to list.size.toString(), "memberId" to sender,
        "userName" to (u?.nickName ?: ""), "headUrl" to (u?.headUrl ?: ""), "giftName" to gift?.name, "giftId" to gift?.id,
        "giftIcon" to gift?.icon)
}

/** Gifts received, one row per sender and gift, with the totals. */
private fun Req.myGifts(records: List<GiftRecord>) = linkedMapOf(
    "giftTotal" to records.size.toString(), "coinTotal" to records.sumOf { it.coin }.toString(),
    "list" to records.groupBy { it.senderId to it.giftId }.values.map { giftView(it.first().senderId, it) })
