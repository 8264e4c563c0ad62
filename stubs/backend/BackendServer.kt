// Stand-in for the app's backend (network/BackendClient's paths): a small HTTP server on loopback
// that keeps its state in memory and does the work from what it is sent. Each area of the app
// registers its routes from its own file (AccountRoutes.kt: config, SMS codes, login, user,
// bind phone, log off; MembershipRoutes.kt; ImageRoutes.kt: the image eraser's inpaint;
// ResourceExtractRoutes.kt; InpaintRoutes.kt: the hybrid eraser's inpaint); an area is added to
// AREAS below.
package backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** The areas' route registrations. */
private val AREAS: List<(BackendServer) -> Unit> = listOf(::accountRoutes, ::membershipRoutes, ::imageRoutes, ::resourceExtractRoutes, ::inpaintRoutes)

class BackendServer : AutoCloseable {
    /** A request: method, path, query, JSON body, the bearer token (if any) and its headers. */
    class Call(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val body: JsonObject,
        val token: String?,
        val headers: Headers
    )

    /** A reply that is a file rather than JSON: its content type and bytes. */
    class FileReply(val type: String, val bytes: ByteArray)

    /** A reply other than 200: its status, message and code (what ApiError holds). */
    class Failure(val status: Int, message: String, val code: String) : Exception(message)

    val gson = Gson()
    private val routes = ConcurrentHashMap<String, (Call) -> Any?>()

    /** The accounts, by uid: the user's fields as the app reads them (entity.User). */
    val users = ConcurrentHashMap<String, JsonObject>()

    /** Signed-in tokens to the uid they stand for. */
    val tokens = ConcurrentHashMap<String, String>()

    /** The SMS codes sent, by phone (a test reads the code a user would get). */
    val sentCodes = ConcurrentHashMap<String, String>()

    /** The config served at /api/config: AppConfig's fields and the hybrid screens' values. */
    val config = JsonObject()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** http://127.0.0.1:port, for the app's backend.url setting. */
    val url: String get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> handle(exchange) }
        AREAS.forEach { it(this) }
        server.start()
    }

    fun route(method: String, path: String, handler: (Call) -> Any?) {
        routes["$method $path"] = handler
    }

    /**
     * An area's free uses a day: a user without VIP (or not signed in) gets [perDay], then a 403
     * with [refusal]; a VIP has no limit. A use counts only when its reply [counts].
     */
    inner class DailyLimit(private val perDay: Int, private val refusal: String) {
        // uses by user (uid, or "" when not signed in) and day
        private val used = ConcurrentHashMap<String, Int>()

        fun <T> use(call: Call, counts: (T) -> Boolean = { true }, work: () -> T): T {
            val user = call.token?.let { tokens[it] }?.let { users[it] }
            val vipUntil = user?.get("vipExpiresAt")?.takeIf { !it.isJsonNull }?.asString
            if (vipUntil != null && vipUntil > java.time.Instant.now().toString()) return work()
            val key = (user?.get("uid")?.asString ?: "") + "@" + java.time.LocalDate.now()
            if ((used[key] ?: 0) >= perDay) throw Failure(403, refusal, "VIP_REQUIRED")
            return work().also { if (counts(it)) used.merge(key, 1, Int::plus) }
        }
    }

    /** The user of the call's token; a 401 Failure without a valid one. */
    fun currentUser(call: Call): JsonObject =
        call.token?.let { tokens[it] }?.let { users[it] } ?: throw Failure(401, "请先登录", "UNAUTHORIZED")

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val uri = exchange.requestURI
            val query = uri.rawQuery.orEmpty().split('&').filter { it.contains('=') }
                .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject() else gson.fromJson(text, JsonObject::class.java)
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val (status, reply) = try {
                val handler = routes["${exchange.requestMethod} ${uri.path}"]
                    ?: throw Failure(404, "no route ${uri.path}", "NOT_FOUND")
                200 to (handler(Call(exchange.requestMethod, uri.path, query, body, token, exchange.requestHeaders)) ?: JsonObject())
            } catch (e: Failure) {
                e.status to JsonObject().apply {
                    addProperty("message", e.message)
                    addProperty("code", e.code)
                }
            }
            val bytes = if (reply is FileReply) reply.bytes
            else (if (reply is JsonElement) reply.toString() else gson.toJson(reply)).toByteArray()
            exchange.responseHeaders.add("Content-Type", if (reply is FileReply) reply.type else "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    override fun close() = server.stop(0)
}
