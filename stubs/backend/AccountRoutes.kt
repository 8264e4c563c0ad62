// The backend stand-in's account area (see BackendServer.kt): the app's config, SMS codes, login
// by phone or WeChat code, the user, bind phone, log off.
package backend

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

private fun utc(time: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(time))

private fun mask(phone: String) = phone.take(3) + "****" + phone.takeLast(4)

/** Checks and uses up the code sent to [phone]. */
private fun BackendServer.useCode(phone: String, code: String) {
    if (phone.isEmpty() || sentCodes[phone] != code) throw BackendServer.Failure(400, "验证码错误", "BAD_SMS_CODE")
    sentCodes.remove(phone)
}

fun accountRoutes(server: BackendServer) {
    // login identifiers of checked phones, and the account of each login (method:identifier)
    val phoneTickets = ConcurrentHashMap<String, String>()
    val logins = ConcurrentHashMap<String, String>()

    server.config.apply {
        addProperty("shareTitle", "视频照片处理神器!")
        addProperty("key_pu", "local-inpaint-key")
        addProperty("wx_video_path", "/com.tencent.mm/MicroMsg")
        addProperty("wx_download_course", server.url + "/pages/wx-download-course")
    }
    server.route("GET", "/api/config") { server.config }

    server.route("POST", "/api/sms/send") { call ->
        val phone = call.body.get("phone")?.asString.orEmpty()
        if (!phone.matches(Regex("1\\d{10}"))) throw BackendServer.Failure(400, "手机号不正确", "BAD_PHONE")
        // No text message is sent: the code is only kept in sentCodes for a test to read, whereas
        // an SMS code endpoint delivers the code to the phone.
        server.sentCodes[phone] = "%06d".format(Random.nextInt(1_000_000))
        null
    }

    server.route("POST", "/api/sms/verify") { call ->
        val phone = call.body.get("phone")?.asString.orEmpty()
        server.useCode(phone, call.body.get("code")?.asString.orEmpty())
        val ticket = UUID.randomUUID().toString()
        phoneTickets[ticket] = phone
        JsonObject().apply { addProperty("loginIdentifier", ticket) }
    }

    server.route("POST", "/api/login") { call ->
        val method = call.body.get("loginMethod")?.asString
        val identifier = call.body.get("loginIdentifier")?.asString.orEmpty()
        // a phone logs in with the ticket of its checked code; WeChat with its authorization code
        val key = when (method) {
            "phone" -> "phone:" + (phoneTickets.remove(identifier) ?: throw BackendServer.Failure(401, "验证码已失效", "BAD_TICKET"))
            "wechat" -> if (identifier.isNotEmpty()) "wechat:$identifier" else throw BackendServer.Failure(401, "微信授权失败", "BAD_WECHAT_CODE")
            else -> throw BackendServer.Failure(400, "不支持的登录方式", "BAD_LOGIN_METHOD")
        }
        val uid = logins.getOrPut(key) {
            val uid = (100000 + server.users.size + 1).toString()
            server.users[uid] = JsonObject().apply {
                addProperty("uid", uid)
                addProperty("nickname", call.body.get("nickname")?.takeIf { !it.isJsonNull }?.asString ?: "用户$uid")
                addProperty("createdAt", utc(System.currentTimeMillis()))
                if (method == "phone") addProperty("maskPhone", mask(key.removePrefix("phone:")))
            }
            uid
        }
        val token = UUID.randomUUID().toString()
        server.tokens[token] = uid
        server.users.getValue(uid).deepCopy().apply { addProperty("token", token) }
    }

    server.route("GET", "/api/user") { call -> server.currentUser(call) }

    server.route("POST", "/api/user/phone") { call ->
        val user = server.currentUser(call)
        val phone = call.body.get("phone")?.asString.orEmpty()
        server.useCode(phone, call.body.get("code")?.asString.orEmpty())
        if (logins.containsKey("phone:$phone")) throw BackendServer.Failure(409, "该手机号已绑定其他账号", "PHONE_TAKEN")
        logins["phone:$phone"] = user.get("uid").asString
        user.addProperty("maskPhone", mask(phone))
        user
    }

    server.route("POST", "/api/user/log-off") { call ->
        val uid = server.currentUser(call).get("uid").asString
        server.users.remove(uid)
        server.tokens.values.removeIf { it == uid }
        logins.values.removeIf { it == uid }
        null
    }
}
