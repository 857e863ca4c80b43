// Stand-in for the app's backend server: the state it keeps in memory, seeded from seed.json
// (a class-path resource beside this file), and the JSON views of it in the app's field names.
package standin.backend

import com.google.gson.Gson
import com.tencent.imsdk.v2.ImServer
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Builds all state once from the seed JSON, after replacing every {base} in its text with the
 * server's base address. Ids then come from a counter that starts at 60000, and tokens and nonces
 * come from SecureRandom. The view methods turn records into maps in the app's field names.
 * userView adds the self-only fields, such as telephone, balance, Authentication and userSig, only
 * when self is true.
 */
class Role(var id: String = "", var name: String = "")
class Team(var name: String = "", var icon: String = "")

class User(
    var userId: String = "", var userName: String = "", var nickName: String = "", var password: String = "",
    var realName: String = "", var headUrl: String = "", var gender: String = "", var telephone: String = "",
    var addTime: String = "", var extension: String = "", var roles: MutableList<Role> = mutableListOf(),
    var team: MutableList<Team> = mutableListOf(), var isAnchor: Boolean = false, var balance: String = "0.00",
    var coin: Int = 0, var point: Int = 0, var wxOpenId: String = "", var recommenderId: String = "",
    var clientId: String = "",
) {
    fun hasRole(id: String) = roles.any { it.id == id }
}

class Category(var id: String = "", var name: String = "", var pictures: String = "", var parentid: String = "0")

class Product(
    var id: String = "", var name: String = "", var categoryId: String = "", var description: String = "",
    var pictures: String = "", var price: String = "", var marketPrice: String = "", var stock: Int = 0,
    var status: Int = 1, var addtime: String = "", var categoryName: String = "", var saleCount: Int = 0,
    var weight: String = "",
)

class Gift(var id: String = "", var name: String = "", var icon: String = "", var coin: String = "", var addTime: String = "")
class Invest(var id: String = "", var money: String = "", var coin: String = "", var status: String = "1")
class Article(var id: String = "", var title: String = "", var content: String = "", var addtime: String = "")
class Grade(var key: String = "", var name: String = "", var orderAmount: String = "0", var imgUrl: String = "")
class Banner(var zone: String = "", var linkurl: String = "", var resourceslink: String = "")
class Version(var andriodVorsionCode: String = "", var andriodVersion: String = "", var andriodUrl: String = "")
class RoomCover(var suspendImg: String = "", var stopImg: String = "")

class Room(
    var id: String = "", var anchorId: String = "", var title: String = "", var status: Int = 1,
    var needCall: Int = 2, var liveImg: String = "", var preHeatPoster: String = "", var poster: String = "",
    var password: String = "", var assistantIds: MutableList<String> = mutableListOf(), var addTime: String = "",
    var closeTime: String = "", var wentLive: Boolean = false,
) {
    val online = LinkedHashSet<String>()
    var maxOnline = 0
    val applies = LinkedHashMap<String, Boolean>() // co-host applicants: userId -> audio only
    var callUser = ""
    var callAudio = false
    var pkRoom = "" // the other room of a PK
    var mixType = ""
    val banned = LinkedHashSet<String>()
    val black = LinkedHashSet<String>()
    val callType get() = if (pkRoom.isNotEmpty()) "pk" else if (callUser.isEmpty()) "" else if (callAudio) "audio" else "video"
}

class LiveProduct(
    var id: String = "", var roomId: String = "", var productId: String = "", var price: String = "",
    var stock: Int = 0, var status: Int = 1, var explaining: Int = 0, var saleCount: Int = 0, var addTime: String = "",
)

class CartItem(var id: String = "", var userId: String = "", var productId: String = "", var count: Int = 1,
               var addTime: String = "", var source: String = "")

class OrderLine(var productId: String = "", var count: Int = 1, var price: String = "")
class Order(
    var id: String = "", var userId: String = "", var lines: MutableList<OrderLine> = mutableListOf(),
    var source: String = "", var paid: Boolean = false, var payType: String = "", var addTime: String = "",
    var payTime: String = "",
) {
    val total: BigDecimal get() = lines.fold(BigDecimal.ZERO) { s, l -> s + dec(l.price) * BigDecimal(l.count) }
}

class Recharge(val id: String, val userId: String, val money: String, val coin: Int, val payType: String, var paid: Boolean = false)
class GiftRecord(val roomId: String, val anchorId: String, val senderId: String, val giftId: String, val coin: Int, val time: String)
class Withdrawal(val userId: String, val money: BigDecimal, val kind: String, val openId: String, val time: String)

class Seed(
    var coinsPerYuan: Int = 10, var wechatAppId: String = "", var wechatPartnerId: String = "", var alipayAppId: String = "",
    var version: Version = Version(), var roomCover: RoomCover = RoomCover(),
    var categories: List<Category> = listOf(), var products: List<Product> = listOf(), var gifts: List<Gift> = listOf(),
    var coinCategories: List<Invest> = listOf(), var posterTemplates: List<String> = listOf(),
    var articles: List<Article> = listOf(), var grades: List<Grade> = listOf(), var banners: List<Banner> = listOf(),
    var users: List<User> = listOf(), var rooms: List<Room> = listOf(), var liveProducts: List<LiveProduct> = listOf(),
    var carts: List<CartItem> = listOf(), var orders: List<Order> = listOf(), var follows: List<List<String>> = listOf(),
)

fun dec(s: String): BigDecimal = s.trim().toBigDecimalOrNull() ?: BigDecimal.ZERO
fun money(b: BigDecimal): String = b.setScale(2, RoundingMode.HALF_UP).toPlainString()
fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
private val random = SecureRandom()
fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
fun sha(s: String): String = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

class Store(val base: String) {
    val seed: Seed = javaClass.getResourceAsStream("seed.json")!!.reader(Charsets.UTF_8).use { it.readText() }
        .replace("{base}", base).let { Gson().fromJson(it, Seed::class.java) }
    var version = seed.version
    val users = seed.users.associateByTo(LinkedHashMap()) { it.userId }
    val tokens = HashMap<String, String>() // Authentication -> userId
    val categories = seed.categories
    val products = seed.products.associateByTo(LinkedHashMap()) { it.id }
    val gifts = seed.gifts
    val rooms = seed.rooms.associateByTo(LinkedHashMap()) { it.id }
    val liveProducts = seed.liveProducts.associateByTo(LinkedHashMap()) { it.id }
    val carts = seed.carts.associateByTo(LinkedHashMap()) { it.id }
    val orders = seed.orders.associateByTo(LinkedHashMap()) { it.id }
    val recharges = LinkedHashMap<String, Recharge>()
    val giftRecords = mutableListOf<GiftRecord>()
    val follows = seed.follows.mapTo(LinkedHashSet()) { it[0] to it[1] } // fan to anchor
    val withdrawals = mutableListOf<Withdrawal>()
    val reports = mutableListOf<Triple<String, String, String>>() // userId, content, time
    val devices = HashMap<String, Triple<String, String, Int>>() // deviceId -> registrationId, userId, type
    val smsCodes = HashMap<String, Pair<String, Long>>() // phone -> code, sent at
    val wxCodesUsed = HashSet<String>()
    val wxTokens = HashMap<String, String>() // access token -> WeChat account
    val pkRequests = HashMap<String, String>() // source anchor -> target anchor
    val presence = HashMap<String, String>() // userId -> the room the user is in
    val uploads = HashMap<String, ByteArray>()
    val mqttEvents = HashMap<String, String>() // clientId -> last broker action
    private var nextId = 60000L

    init {
        products.values.forEach { p -> p.categoryName = categories.firstOrNull { it.id == p.categoryId }?.name ?: "" }
        rooms.values.forEach { createGroup(it) }
    }

    fun newId() = (nextId++).toString()

    fun createGroup(r: Room) = ImServer.createGroup(r.id, listOf(r.anchorId) + r.assistantIds +
            users.values.filter { it.hasRole(ADMIN_ROLE) }.map { it.userId })

    fun login(u: User): String = hex(16).also { tokens[it] = u.userId }

    fun byPhone(phone: String) = users.values.firstOrNull { it.telephone == phone || it.userName == phone }

    fun mqttSign(u: User) = sha("mqtt:" + u.userId).take(32)

    /** Paid orders' total of a user, for the member grade. */
    fun spent(u: User) = orders.values.filter { it.userId == u.userId && it.paid }.fold(BigDecimal.ZERO) { s, o -> s + o.total }

    fun grade(u: User) = seed.grades.lastOrNull { spent(u) >= dec(it.orderAmount) }

    fun userView(u: User, self: Boolean, token: String? = null): Map<String, Any?> {
        val m = linkedMapOf<String, Any?>(
            "userId" to u.userId, "userName" to u.userName, "nickName" to u.nickName, "headUrl" to u.headUrl,
            "gender" to u.gender, "extension" to u.extension, "addTime" to u.addTime, "isAnchor" to u.isAnchor,
            "roles" to u.roles, "team" to u.team)
        if (self) m += linkedMapOf("realName" to u.realName, "telephone" to u.telephone,
            "Authentication" to token, "userSig" to ImServer.userSig(u.userId), "mqttSign" to mqttSign(u),
            "totalRecharge" to money(recharges.values.filter { it.userId == u.userId && it.paid }
                .fold(BigDecimal.ZERO) { s, r -> s + dec(r.money) }),
            "point" to u.point.toString(), "totalPoint" to u.point.toString(), "balance" to u.balance,
            "money" to u.balance, "userGrade" to grade(u))
        return m
    }

    fun pullUrl(r: Room, viewer: String) = if (r.needCall == 1) rtc("play", r.id, viewer) else "rtmp://$STREAM_HOST/live/${r.id}"
    fun pushUrl(r: Room) = if (r.needCall == 1) rtc("push", r.id, r.anchorId) else "rtmp://$STREAM_HOST/live/${r.id}"
    fun rtc(kind: String, stream: String, user: String) = "trtc://$STREAM_HOST/$kind/$stream?userId=$user&usersig=${ImServer.userSig(user)}"
    fun playbackUrl(r: Room) = if (r.status == 0 && r.wentLive) "http://$STREAM_HOST/vod/${r.id}.mp4" else ""
    fun flvUrl(r: Room) = "http://$STREAM_HOST/live/${r.id}.flv"

    fun liveView(r: Room, viewer: User?): Map<String, Any?> = linkedMapOf(
        "id" to r.id, "anchorId" to r.anchorId, "title" to r.title, "headUrl" to users[r.anchorId]?.headUrl,
        "status" to r.status, "addTime" to r.addTime, "closeTime" to r.closeTime, "liveImg" to r.liveImg,
        "poster" to r.poster, "pushUrl" to (if (viewer?.userId == r.anchorId) pushUrl(r) else ""),
        "pullUrl" to pullUrl(r, viewer?.userId ?: ""), "playUrl" to flvUrl(r), "flvPlayUrl" to flvUrl(r),
        "callType" to r.callType, "targetRoomId" to r.pkRoom, "targetUserId" to targetUser(r),
        "maxOnlineNum" to r.maxOnline, "onlineNum" to r.online.size, "commentNum" to 0,
        "giftNum" to giftRecords.count { it.roomId == r.id }, "saleNum" to liveProducts.values.filter { it.roomId == r.id }.sumOf { it.saleCount },
        "password" to r.password, "assistant" to (if (viewer != null && viewer.userId in r.assistantIds) 1 else 0),
        "needCall" to r.needCall)

    fun targetUser(r: Room) = if (r.pkRoom.isNotEmpty()) rooms[r.pkRoom]?.anchorId ?: "" else r.callUser

    fun enterView(r: Room, u: User): Map<String, Any?> {
        val grade = grade(u)
        return liveView(r, u) - listOf("headUrl", "password", "assistant", "closeTime") + linkedMapOf(
            "status" to r.status.toString(), "preHeatPoster" to r.preHeatPoster, "rtmpPlayUrl" to "rtmp://$STREAM_HOST/live/${r.id}",
            "playbackUrl" to playbackUrl(r),
            "grade" to (grade?.name ?: ""), "level" to (grade?.key?.toIntOrNull() ?: 0))
    }

    fun liveProductView(lp: LiveProduct): Map<String, Any?> = linkedMapOf(
        "id" to lp.id, "roomId" to lp.roomId, "anchorId" to rooms[lp.roomId]?.anchorId, "productId" to lp.productId,
        "price" to lp.price, "stock" to lp.stock, "status" to lp.status, "addTime" to lp.addTime,
        "explaining" to lp.explaining, "saleCount" to lp.saleCount, "product" to products[lp.productId])

    fun memberView(u: User, status: String = "") = linkedMapOf(
        "userId" to u.userId, "userPath" to u.headUrl, "userName" to u.userName, "nickName" to u.nickName, "status" to status)

    /** A room message in the format the room screens parse (data/LiveMessage). */
    fun imMessage(action: String, message: String, from: User? = null, extra: Map<String, Any?> = emptyMap()): String =
        GSON.toJson(linkedMapOf<String, Any?>("action" to action, "message" to message, "userId" to (from?.userId ?: ""),
            "userName" to (from?.userName ?: ""), "nickName" to (from?.nickName ?: "系统消息"),
            "userPath" to (from?.headUrl ?: ""), "clientId" to (from?.let { it.clientId.ifEmpty { it.userId } } ?: ""),
            "admin" to false, "isWindow" to false, "userLevel" to 0) + extra)

    fun toRoom(roomId: String, action: String, message: String, from: User? = null, extra: Map<String, Any?> = emptyMap()) =
        ImServer.sendGroupText(roomId, imMessage(action, message, from, extra))

    /** Pays an order: stock and sales of its products, and of the room's products when bought in a room. */
    fun markPaid(o: Order, payType: String) {
        o.paid = true; o.payType = payType; o.payTime = now()
        for (l in o.lines) {
            products[l.productId]?.let { it.stock -= l.count; it.saleCount += l.count }
            liveProducts.values.firstOrNull { it.roomId == o.source && it.productId == l.productId }?.let {
                it.saleCount += l.count
                if (it.status == 3) { it.stock -= l.count; if (it.stock <= 0) it.status = 0 }
            }
        }
    }

    companion object {
        const val ADMIN_ROLE = "37"
        const val ASSISTANT_ROLE = "38"
        const val STREAM_HOST = "127.0.0.1"
        val GSON: Gson = com.google.gson.GsonBuilder().disableHtmlEscaping().create()
    }
}
