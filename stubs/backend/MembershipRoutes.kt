// The backend stand-in's membership area (see BackendServer.kt): the VIP products and users'
// comments, orders and their query (paid only once the payment service's notice says so), tickets
// and redeem codes, share materials, share-for-VIP submissions, file upload and the gift-for-VIP
// review. State is kept in memory; a test (playing the payment service or the operator) calls the
// members of [Membership] for what no app call does.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

private const val DAY = 24L * 60 * 60 * 1000
private val memberships = ConcurrentHashMap<BackendServer, Membership>()

fun membershipRoutes(server: BackendServer) {
    memberships[server] = Membership(server)
}

val BackendServer.membership: Membership get() = memberships.getValue(this)

class Membership(private val server: BackendServer) {
    private class Product(val id: String, val name: String, val days: Int, val price: String, val promotion: String, val tag: String?)
    private class Order(val uid: String, val product: Product, @Volatile var paid: Boolean = false)
    private class Code(val ownerUid: String?, val benefits: String, val days: Int, val expiresAt: Long, @Volatile var usedBy: String? = null)

    private val products = listOf(
        Product("android_365", "年度会员", 365, "108", "每月￥9", "人气首选"),
        Product("android_90", "季度会员", 90, "68", "每月￥22", null),
        Product("android_30", "月度会员", 30, "28", "每月￥28", null),
        Product("android_forever", "永久会员", -1, "258", "永久有效", "限时特惠"),
    )
    private val orderCount = AtomicInteger()
    private val orders = ConcurrentHashMap<String, Order>()
    private val codes = ConcurrentHashMap<String, Code>()
    private val submissions = ConcurrentHashMap<String, CopyOnWriteArrayList<JsonObject>>()
    private val reviews = ConcurrentHashMap<String, JsonObject>()

    /** The files uploaded, by path. */
    val files = ConcurrentHashMap<String, ByteArray>()

    /** The users' comments the VIP screen shows ({nickname, content, avatar}). */
    val comments = CopyOnWriteArrayList<JsonObject>()

    /** The share materials ({id, text, mediaType, mediaUrl}). */
    val materials = CopyOnWriteArrayList<JsonObject>()

    init {
        server.config.add("productData", JsonObject().apply {
            add("android", JsonArray().apply {
                products.forEach { p ->
                    add(JsonObject().apply {
                        addProperty("productId", p.id)
                        addProperty("productName", p.name)
                        addProperty("vipDays", p.days)
                        addProperty("price", p.price)
                        addProperty("promotionText", p.promotion)
                        addProperty("tag", p.tag)
                    })
                }
            })
        })

        server.route("GET", "/api/vip/comments") { JsonArray().apply { comments.forEach { add(it) } } }

        server.route("POST", "/api/vip/orders") { call ->
            val uid = uid(call)
            val product = products.firstOrNull { it.id == call.body.get("productId")?.asString }
                ?: throw BackendServer.Failure(400, "商品不存在", "PRODUCT_NOT_FOUND")
            val orderId = "VO%08d".format(orderCount.incrementAndGet())
            orders[orderId] = Order(uid, product)
            JsonObject().apply {
                addProperty("orderId", orderId)
                // The alipay string carries only a few plain fields and no sign. Alipay's app
                // payment order string, by contrast, is expected to be signed, with sign and
                // sign_type.
                when (call.body.get("payMethod")?.asString) {
                    "alipay" -> addProperty(
                        "paymentParams",
                        "app_id=stand-in&out_trade_no=$orderId&total_amount=${product.price}&subject=${product.name}"
                    )
                    "wxpay" -> add("paymentParams", wechatPayParams(orderId))
                    else -> throw BackendServer.Failure(400, "不支持的支付方式", "BAD_PAY_METHOD")
                }
            }
        }

        server.route("GET", "/api/vip/order") { call ->
            val order = orders[call.query["orderId"]]?.takeIf { it.uid == uid(call) }
                ?: throw BackendServer.Failure(404, "订单不存在", "ORDER_NOT_FOUND")
            JsonObject().apply { addProperty("status", if (order.paid) 1 else 0) }
        }

        server.route("GET", "/api/tickets") { call ->
            val uid = uid(call)
            JsonArray().apply {
                codes.filter { it.value.ownerUid == uid }.forEach { (code, c) ->
                    add(JsonObject().apply {
                        addProperty("giftCode", code)
                        addProperty("benefits", c.benefits)
                        addProperty("scope", "vip")
                        addProperty("expiresAt", utc(c.expiresAt))
                        addProperty("status", if (c.usedBy != null) 1 else if (c.expiresAt < System.currentTimeMillis()) 2 else 0)
                    })
                }
            }
        }

        server.route("POST", "/api/tickets/redeem") { call ->
            val uid = uid(call)
            val code = codes[call.body.get("code")?.asString.orEmpty().trim().uppercase()]
                ?: throw BackendServer.Failure(404, "兑换码不存在", "REDEEM_CODE_NOT_FOUND")
            synchronized(code) {
                if (code.usedBy != null) throw BackendServer.Failure(409, "兑换码已被使用", "REDEEM_CODE_USED")
                if (code.expiresAt < System.currentTimeMillis()) throw BackendServer.Failure(410, "兑换码已过期", "REDEEM_CODE_EXPIRED")
                code.usedBy = uid
            }
            addVipDays(uid, code.days)
        }

        server.route("GET", "/api/share/materials") { JsonArray().apply { materials.forEach { add(it) } } }

        server.route("GET", "/api/share/submissions") { call ->
            JsonArray().apply { submissions[uid(call)].orEmpty().reversed().forEach { add(it) } }
        }

        server.route("POST", "/api/share/submissions") { call ->
            val list = submissions.getOrPut(uid(call)) { CopyOnWriteArrayList() }
            val shareUrl = call.body.get("shareUrl")?.asString.orEmpty().trim()
            if (!shareUrl.matches(Regex("https?://\\S+"))) throw BackendServer.Failure(400, "分享链接不正确", "BAD_SHARE_URL")
            if (list.any { it.get("shareUrl").asString == shareUrl }) {
                throw BackendServer.Failure(409, "该链接已提交过", "SHARE_URL_SUBMITTED")
            }
            JsonObject().apply {
                addProperty("shareUrl", shareUrl)
                addProperty("status", "审核中")
                addProperty("createdAt", utc(System.currentTimeMillis()))
                list += this
            }
        }

        server.route("POST", "/api/files") { call ->
            uid(call)
            val name = call.body.get("name")?.asString.orEmpty().substringAfterLast('/')
            val content = runCatching { Base64.getDecoder().decode(call.body.get("content").asString) }.getOrNull()
            if (content == null || content.isEmpty()) throw BackendServer.Failure(400, "文件为空", "EMPTY_FILE")
            val path = "uploads/${UUID.randomUUID()}-$name"
            files[path] = content
            JsonObject().apply {
                addProperty("path", path)
                addProperty("url", "${server.url}/$path")
            }
        }

        server.route("GET", "/api/vip/review") { call -> reviews[uid(call)] ?: JsonNull.INSTANCE }

        server.route("POST", "/api/vip/review") { call ->
            val uid = uid(call)
            val path = call.body.get("image")?.asString
            if (path == null || !files.containsKey(path)) throw BackendServer.Failure(400, "请先上传截图", "IMAGE_NOT_UPLOADED")
            if (reviews[uid]?.get("status")?.asInt == 2) throw BackendServer.Failure(409, "已领取过会员", "REVIEW_PASSED")
            JsonObject().apply {
                addProperty("image", "${server.url}/$path")
                addProperty("status", 1)
                reviews[uid] = this
            }
        }
    }

    /** The payment service's notice that the order is paid: its query says paid from now on, and its VIP days are given once. */
    fun markPaid(orderId: String) {
        val order = orders.getValue(orderId)
        synchronized(order) {
            if (order.paid) return
            order.paid = true
        }
        addVipDays(order.uid, order.product.days)
    }

    /** Issues a redeem code worth [days] of VIP; [ownerUid]'s tickets list it (null: nobody's). */
    fun issueCode(ownerUid: String?, benefits: String, days: Int, validDays: Int = 30): String {
        val code = UUID.randomUUID().toString().replace("-", "").take(10).uppercase()
        codes[code] = Code(ownerUid, benefits, days, System.currentTimeMillis() + validDays * DAY)
        return code
    }

    /** Reviews [uid]'s screenshot: 2 passed (with [days] of VIP), 3 denied for [remark]. */
    fun review(uid: String, status: Int, remark: String?, days: Int = 30) {
        reviews.getValue(uid).apply {
            addProperty("status", status)
            addProperty("remark", remark)
        }
        if (status == 2) addVipDays(uid, days)
    }

    private fun uid(call: BackendServer.Call): String = server.currentUser(call).get("uid").asString

    /** Adds VIP days from the later of now and the current expiry (-1: for good); gives the user. */
    private fun addVipDays(uid: String, days: Int): JsonObject {
        val user = server.users.getValue(uid)
        synchronized(user) {
            val now = System.currentTimeMillis()
            val current = user.get("vipExpiresAt")?.takeIf { !it.isJsonNull }?.asString?.let { parse(it) } ?: 0L
            val from = maxOf(now, current)
            user.addProperty("vipExpiresAt", utc(if (days < 0) from + 100 * 365 * DAY else from + days * DAY))
        }
        return user
    }

    /** WeChat Pay's app parameters for the order, signed (MD5 over the sorted fields). */
    private fun wechatPayParams(orderId: String) = JsonObject().apply {
        val fields = sortedMapOf(
            "appid" to "YOUR_WECHAT_APP_ID",
            "partnerid" to "stand-in",
            "prepayid" to "wx_prepay_$orderId",
            "package" to "Sign=WXPay",
            "noncestr" to UUID.randomUUID().toString().replace("-", ""),
            "timestamp" to (System.currentTimeMillis() / 1000).toString(),
        )
        fields.forEach { (k, v) -> addProperty(k, v) }
        val text = fields.entries.joinToString("&") { "${it.key}=${it.value}" } + "&key=stand-in"
        // The signature is built the way WeChat Pay's app signature is (MD5 of the sorted
        // key=value pairs plus &key=, upper-case hex), but with a fixed key and partner id and a
        // placeholder appid, so WeChat Pay would reject these parameters.
        addProperty("sign", MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02X".format(it) })
    }

    private fun format() =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun utc(time: Long): String = format().format(Date(time))

    private fun parse(text: String): Long = format().parse(text)!!.time
}
