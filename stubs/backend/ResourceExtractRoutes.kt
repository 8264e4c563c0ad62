// The backend stand-in's resource extract area (see BackendServer.kt): it finds the link in a
// shared text, fetches that page and answers with the videos, images and audio it holds and its
// text, in ResourceExtractResult's shape.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL

private val LINK = Regex("https?://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+")
private val MEDIA_TAG = Regex("<(video|source|img|audio)\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
private val TEXT_TAG = Regex("<(title|p)\\b[^>]*>(.*?)</\\1>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

/** Extractions a day for a user who is not VIP (or not signed in); a VIP has no limit. */
const val FREE_EXTRACTIONS_PER_DAY = 3

/** The page at the text's link as ResourceExtractResult; illegal when there is no link or no page. */
fun extract(text: String): JsonObject {
    val result = JsonObject().apply { addProperty("overseas", 0) }
    val html = LINK.find(text)?.let { link ->
        runCatching {
            val conn = URL(link.value).openConnection() as HttpURLConnection
            if (conn.responseCode == 200) link.value to conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) } else null
        }.getOrNull()
    }
    result.addProperty("illegal", html == null)
    if (html == null) return result
    val (page, body) = html
    val medias = JsonArray()
    MEDIA_TAG.findAll(body).map { it.groupValues[1].lowercase() to URL(URL(page), it.groupValues[2]).toString() }
        .distinctBy { it.second }
        .forEach { (tag, url) ->
            medias.add(JsonObject().apply {
                addProperty("media_type", if (tag == "img") "image" else if (tag == "audio") "audio" else "video")
                addProperty("resource_url", url)
                addProperty("preview_url", url)
            })
        }
    result.add("medias", medias)
    result.addProperty("text", TEXT_TAG.findAll(body).map { it.groupValues[2].replace(Regex("<[^>]*>"), "").trim() }
        .filter { it.isNotEmpty() }.joinToString("\n"))
    return result
}

fun resourceExtractRoutes(server: BackendServer) {
    // only an answered extraction counts; a text without a link or page is refused free
    val limit = server.DailyLimit(FREE_EXTRACTIONS_PER_DAY, "非会员每天可提取${FREE_EXTRACTIONS_PER_DAY}次，开通会员不限次数")

    server.route("POST", "/api/resource/extract") { call ->
        limit.use(call, { !it.get("illegal").asBoolean }) { extract(call.body.get("text")?.asString.orEmpty()) }
    }
}
