// Stand-in for the app's backend server (every call of http/RetrofitApi.kt, WeChat's sns calls of
// http/WeixinService.kt, uploaded files and images): an HTTP server on 127.0.0.1 that answers from
// the state in Store. Run alone: main(port); in tests and the app's start: BackendServer.start(0).
package standin.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tencent.imsdk.v2.ImServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

class Fail(val code: String, msg: String, val data: Any? = null) : RuntimeException(msg)

fun fail(msg: String, code: String = "0001", data: Any? = null): Nothing = throw Fail(code, msg, data)

/** A success answer with its errorMsg (some screens toast it). */
class Ok(val data: Any?, val msg: String)

/** An answer sent as it is (WeChat's own format, or extra top-level fields). */
class Raw(val body: Map<String, Any?>)

class Req(val store: Store, val q: Map<String, String>, val body: ByteArray = ByteArray(0), val contentType: String = "") {
    fun p(name: String) = q[name] ?: ""
    val token get() = p("Authentication")
    val user: User? get() = store.tokens[token]?.let { store.users[it] }
    fun me(): User = user ?: fail(if (token.isEmpty()) "请先登录" else "登录已失效，请重新登录", "0004")
    fun room(id: String = p("roomId")): Room = store.rooms[id] ?: fail("直播间不存在")

    fun page(all: List<Any?>, extra: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        val size = p("pageSize").toIntOrNull()?.takeIf { it > 0 } ?: 20
        val current = p("pageNow").toIntOrNull()?.coerceAtLeast(1) ?: 1
        return linkedMapOf("current" to current, "size" to size, "total" to all.size, "pages" to (all.size + size - 1) / size,
            "records" to all.drop((current - 1) * size).take(size)) + extra
    }
}

typealias Route = Req.() -> Any?

object BackendServer {
    private var server: HttpServer? = null
    private var store: Store? = null
    private val routes = HashMap<String, Route>().also { shopRoutes(it); liveRoutes(it) }

    /** Starts the server on 127.0.0.1 (port 0: a free one) once per class loader; returns its port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        server?.let { return it.address.port }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        store = Store("http://127.0.0.1:${s.address.port}/")
        s.executor = Executors.newSingleThreadExecutor { Thread(it, "backend-standin").apply { isDaemon = true } }
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    /** "http://127.0.0.1:<port>/", the value for the app's ellefen.base.url. */
    val baseUrl: String get() = st().base

    /** Back to the seeded state (and an empty IM cloud), for a test that needs a fresh backend. */
    @Synchronized
    fun reset() {
        ImServer.reset()
        store = Store(st().base)
    }

    /** The Android version record that version/getAndriodVersion answers. */
    @Synchronized
    fun setAndroidVersion(code: String, name: String, url: String) {
        st().version = Version(code, name, url)
    }

    /** The SMS code last sent to this phone by login/sendCode (the SMS gateway is not here). */
    @Synchronized
    fun smsCode(phone: String): String? = st().smsCodes[phone]?.first

    /** The push registration login/regDevice stored for a device: registration id, user id, device type. */
    @Synchronized
    fun device(deviceId: String) = st().devices[deviceId]

    /** Places an unpaid order as the shop's H5 checkout page does; returns its id (for pay/orderPay). */
    @Synchronized
    fun createOrder(userId: String, productId: String, count: Int, roomId: String = ""): String {
        val s = st()
        val p = s.products[productId] ?: error("no product $productId")
        val sale = s.liveProducts.values.firstOrNull { it.roomId == roomId && it.productId == productId && it.status == 3 }
        val o = Order(s.newId(), userId, mutableListOf(OrderLine(productId, count, sale?.price ?: p.price)), roomId, addTime = now())
        s.orders[o.id] = o
        return o.id
    }

    /** Adds to a user's cart as the shop's H5 product page does; returns the cart entry id. */
    @Synchronized
    fun addToCart(userId: String, productId: String, count: Int): String {
        val s = st()
        s.carts.values.firstOrNull { it.userId == userId && it.productId == productId }?.let { it.count += count; return it.id }
        return CartItem(s.newId(), userId, productId, count, now()).also { s.carts[it.id] = it }.id
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val port = start(args.firstOrNull()?.toInt() ?: 8080)
        println("Backend stand-in listening on http://127.0.0.1:$port/")
        Thread.currentThread().join()
    }

    private fun st() = store ?: error("BackendServer.start() first")

    private fun handle(ex: HttpExchange) {
        try {
            val uri = ex.requestURI // "//product/getPoster" (BASE_URL + "/product/...") parses as authority "product"
            val path = ((uri.rawAuthority ?: "") + "/" + uri.rawPath).split('/').filter { it.isNotEmpty() }.joinToString("/")
            val q = query(ex.requestURI.rawQuery)
            val body = ex.requestBody.readBytes()
            synchronized(this) {
                val s = st()
                when {
                    path.startsWith("img/") || path.startsWith("upload/") ->
                        file(s, s.base + path)?.let { send(ex, 200, type(path), it) } ?: send(ex, 404, "text/plain", ByteArray(0))
                    path == "live/getSharePoster" -> {
                        val r = s.rooms[q["roomId"]]
                        val img = r?.let { listOf(it.poster, it.preHeatPoster, it.liveImg).firstNotNullOfOrNull { u -> file(s, u) } }
                        if (r == null) send(ex, 404, "text/plain", ByteArray(0)) else send(ex, 200, "image/png", img ?: png("share-${r.id}"))
                    }
                    path == "product/getPoster" -> {
                        val img = s.products[q["productId"]]?.let { file(s, it.pictures.substringBefore(',')) }
                        if (img == null) send(ex, 404, "text/plain", ByteArray(0)) else send(ex, 200, "image/png", img)
                    }
                    path == "h5" || path.startsWith("h5/") ->
                        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body></body></html>".toByteArray())
                    else -> {
                        val route = routes[path]
                        val answer = if (route == null) linkedMapOf("errorCode" to "0404", "errorMsg" to "接口不存在：$path")
                        else answer(Req(s, q, body, ex.requestHeaders.getFirst("Content-Type") ?: ""), route)
                        send(ex, if (route == null) 404 else 200, "application/json; charset=utf-8", Store.GSON.toJson(answer).toByteArray())
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "text/plain", e.toString().toByteArray())
        } finally {
            ex.close()
        }
    }

    private fun answer(req: Req, route: Route): Map<String, Any?> = try {
        when (val r = req.route()) {
            is Raw -> r.body
            is Ok -> linkedMapOf("errorCode" to "0000", "errorMsg" to r.msg, "data" to r.data)
            else -> linkedMapOf("errorCode" to "0000", "errorMsg" to "成功", "data" to r)
        }
    } catch (f: Fail) {
        linkedMapOf("errorCode" to f.code, "errorMsg" to f.message, "data" to f.data)
    }

    private fun query(raw: String?): Map<String, String> {
        val m = HashMap<String, String>()
        for (kv in raw.orEmpty().split('&')) {
            if (kv.isEmpty()) continue
            val k = URLDecoder.decode(kv.substringBefore('='), "UTF-8")
            if (m[k].isNullOrEmpty()) m[k] = URLDecoder.decode(kv.substringAfter('=', ""), "UTF-8")
        }
        return m
    }

    /** The bytes behind one of this server's own image or file URLs. */
    private fun file(s: Store, url: String): ByteArray? {
        if (!url.startsWith(s.base)) return null
        val rel = url.removePrefix(s.base).substringBefore('?')
        return if (rel.startsWith("img/")) png(rel) else s.uploads[rel]
    }

    private fun type(path: String) = when (path.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        else -> "application/octet-stream"
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    /** A plain 160x160 PNG in a colour taken from the name. */
    private fun png(name: String): ByteArray {
        val rgb = name.hashCode() or 0x808080
        val row = ByteArray(1 + 160 * 3)
        for (x in 0 until 160) {
            row[1 + 3 * x] = (rgb shr 16).toByte(); row[2 + 3 * x] = (rgb shr 8).toByte(); row[3 + 3 * x] = rgb.toByte()
        }
        val pixels = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { d -> repeat(160) { d.write(row) } } }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(kind: String, bytes: ByteArray) {
            val crc = CRC32().apply { update(kind.toByteArray()); update(bytes) }
            data.writeInt(bytes.size); data.write(kind.toByteArray()); data.write(bytes); data.writeInt(crc.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(160).putInt(160).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
