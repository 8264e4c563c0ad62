package com.zenratix.dashen.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zenratix.dashen.entity.LoginRequest
import com.zenratix.dashen.entity.User
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.lang.reflect.Type

/**
 * The app's backend: its HTTP paths, each reply turned into an entity class, or into an [ApiError]
 * (the HTTP status, the reply's message and code) when the status is not 2xx. [baseUrl] is read on
 * every call (a setting, not a fixed address); [token] gives the signed-in user's token, if any.
 * Calls block: run them off the main thread.
 */
class BackendClient(private val baseUrl: () -> String, private val token: () -> String?) {
    val gson = Gson()
    private val http = OkHttpClient()

    fun <T> get(path: String, type: Type): T = call(Request.Builder().url(url(path)).get(), type)

    fun <T> post(path: String, body: Any?, type: Type): T {
        val json = gson.toJson(body ?: JsonObject())
        return call(Request.Builder().url(url(path)).post(json.toRequestBody(JSON)), type)
    }

    /** The backend address of [path], from the base URL setting. */
    fun url(path: String) = baseUrl().trimEnd('/') + path

    private fun <T> call(builder: Request.Builder, type: Type): T {
        token()?.takeIf { it.isNotEmpty() }?.let { builder.header("Authorization", "Bearer $it") }
        http.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val error = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull()
                throw ApiError(
                    response.code,
                    error?.get("message")?.asString ?: response.message,
                    error?.get("code")?.asString ?: ""
                )
            }
            return gson.fromJson(text, type)
        }
    }

    /** The app's config (AppConfig's fields and the hybrid screens' values). */
    fun getConfig(): JsonObject = get("/api/config", JsonObject::class.java)

    fun sendSmsCode(phone: String) {
        post<JsonObject>("/api/sms/send", mapOf("phone" to phone), JsonObject::class.java)
    }

    /** Checks the SMS code sent to [phone]; gives the login identifier that proves it. */
    fun verifySmsCode(phone: String, code: String): String =
        post<JsonObject>("/api/sms/verify", mapOf("phone" to phone, "code" to code), JsonObject::class.java)
            .get("loginIdentifier").asString

    /** Signs in (a new account on first login); the user carries its token. */
    fun login(request: LoginRequest): User = post("/api/login", request, User::class.java)

    fun getUserInfo(): User = get("/api/user", User::class.java)

    fun bindPhone(phone: String, code: String): User =
        post("/api/user/phone", mapOf("phone" to phone, "code" to code), User::class.java)

    fun logOff() {
        post<JsonObject>("/api/user/log-off", null, JsonObject::class.java)
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
