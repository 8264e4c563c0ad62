// The backend stand-in's inpaint area (see BackendServer.kt): the image eraser sends a picture and
// a mask of the same size (PNG, base64); the marked pixels are filled from their surroundings and
// the result is kept in memory, at the URL the reply gives. The API key must be the config's
// key_pu and the client id a signed-in token; a refusal comes as a 200 reply with its own code.
package backend

import com.google.gson.JsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

fun inpaintRoutes(server: BackendServer) {
    val results = ConcurrentHashMap<String, ByteArray>()

    server.route("POST", "/inpaint") { call ->
        if (call.headers.getFirst("x-api-key") != server.config.get("key_pu")?.asString ||
            server.tokens[call.headers.getFirst("x-client-id")] == null
        ) {
            return@route JsonObject().apply {
                addProperty("code", 401)
                addProperty("msg", "请先登录")
            }
        }
        fun image(key: String) = call.body.get(key)?.asString?.let { ImageIO.read(Base64.getDecoder().decode(it).inputStream()) }
            ?: throw BackendServer.Failure(400, "$key is not an image", "BAD_IMAGE")
        val out = ByteArrayOutputStream()
        ImageIO.write(inpaint(image("base64"), image("mask_base64")), "png", out)
        val id = UUID.randomUUID().toString()
        results[id] = out.toByteArray()
        JsonObject().apply {
            addProperty("code", 200)
            addProperty("msg", "ok")
            add("data", JsonObject().apply { addProperty("image_url", "${server.url}/inpaint/result?id=$id") })
        }
    }

    server.route("GET", "/inpaint/result") { call ->
        results[call.query["id"]] ?: throw BackendServer.Failure(404, "no such result", "NOT_FOUND")
    }
}

/**
 * Fills every pixel that the mask marks (a bright one) from its surroundings: ring by ring from
 * the edge of the marked region inwards, each takes the mean colour of its known neighbours.
 */
private fun inpaint(image: BufferedImage, mask: BufferedImage): BufferedImage {
    val w = image.width
    val h = image.height
    val rgb = image.getRGB(0, 0, w, h, null, 0, w)
    var known = BooleanArray(w * h) { i ->
        val x = i % w
        val y = i / w
        val m = if (x < mask.width && y < mask.height) mask.getRGB(x, y) else 0
        ((m shr 16 and 0xff) + (m shr 8 and 0xff) + (m and 0xff)) / 3 < 128
    }
    var changed = true
    while (changed) {
        changed = false
        val next = known.copyOf()
        for (i in rgb.indices) {
            if (known[i]) continue
            val x = i % w
            val y = i / w
            var n = 0
            val sum = IntArray(4)
            for (dy in -1..1) for (dx in -1..1) {
                val nx = x + dx
                val ny = y + dy
                if (nx < 0 || ny < 0 || nx >= w || ny >= h || !known[ny * w + nx]) continue
                val c = rgb[ny * w + nx]
                for (k in 0..3) sum[k] += c ushr (24 - 8 * k) and 0xff
                n++
            }
            if (n == 0) continue
            rgb[i] = (0..3).fold(0) { acc, k -> acc or ((sum[k] / n) shl (24 - 8 * k)) }
            next[i] = true
            changed = true
        }
        known = next
    }
    return BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, rgb, 0, w) }
}
