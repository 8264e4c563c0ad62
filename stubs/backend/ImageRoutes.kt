// The backend stand-in's image area (see BackendServer.kt): inpaint, which fills the masked pixels
// of an image from their surroundings (FREE_ERASES_PER_DAY without VIP), and the files it writes.
package backend

import com.google.gson.JsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

/**
 * Fills the pixels that [mask] marks (scaled onto the image; opaque and light) from their
 * surroundings: each pass gives the masked pixels that touch known ones the mean of those known
 * neighbours, from the edge of the area inwards, until none is left.
 */
fun inpaint(image: BufferedImage, mask: BufferedImage): BufferedImage {
    val w = image.width
    val h = image.height
    var pixels = image.getRGB(0, 0, w, h, null, 0, w)
    val hole = BooleanArray(w * h) { i ->
        val m = mask.getRGB(i % w * mask.width / w, i / w * mask.height / h)
        (m ushr 24) > 127 && ((m shr 16 and 0xff) + (m shr 8 and 0xff) + (m and 0xff)) / 3 > 127
    }
    var holes = hole.count { it }
    while (holes > 0) {
        val next = pixels.clone()
        val filled = ArrayList<Int>()
        for (i in 0 until w * h) {
            if (!hole[i]) continue
            val x = i % w
            val y = i / w
            val sums = IntArray(4)
            var n = 0
            for (ny in maxOf(0, y - 1)..minOf(h - 1, y + 1)) for (nx in maxOf(0, x - 1)..minOf(w - 1, x + 1)) {
                if (hole[ny * w + nx]) continue
                val p = pixels[ny * w + nx]
                for (c in 0..3) sums[c] += p ushr (24 - 8 * c) and 0xff
                n++
            }
            if (n > 0) {
                next[i] = (0..3).fold(0) { acc, c -> acc or (sums[c] / n shl (24 - 8 * c)) }
                filled += i
            }
        }
        if (filled.isEmpty()) break // the whole image is masked: nothing to fill from
        filled.forEach { hole[it] = false }
        holes -= filled.size
        pixels = next
    }
    return BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, pixels, 0, w) }
}

/** Erases a day for a user who is not VIP (or not signed in); a VIP has no limit. */
const val FREE_ERASES_PER_DAY = 3

fun imageRoutes(server: BackendServer) {
    val files = ConcurrentHashMap<String, ByteArray>()
    val limit = server.DailyLimit(FREE_ERASES_PER_DAY, "非会员每天可消除${FREE_ERASES_PER_DAY}次，开通会员不限次数")

    // the image and the mask as base64 PNG; the reply is where the result is (UploadFileResponse)
    server.route("POST", "/api/image/inpaint") { call ->
        fun read(name: String) = call.body.get(name)?.asString
            ?.let { runCatching { ImageIO.read(Base64.getDecoder().decode(it).inputStream()) }.getOrNull() }
            ?: throw BackendServer.Failure(400, "图片无法读取", "BAD_IMAGE")
        val result = limit.use(call) { inpaint(read("image"), read("mask")) }
        val name = UUID.randomUUID().toString() + ".png"
        files[name] = ByteArrayOutputStream().also { ImageIO.write(result, "png", it) }.toByteArray()
        JsonObject().apply {
            addProperty("path", name)
            addProperty("url", "${server.url}/api/files?name=$name")
        }
    }

    server.route("GET", "/api/files") { call ->
        BackendServer.FileReply("image/png", files[call.query["name"]] ?: throw BackendServer.Failure(404, "文件不存在", "NOT_FOUND"))
    }
}
