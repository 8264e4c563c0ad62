// The backend stand-in's inpaint area (see BackendServer.kt): the image eraser sends a picture and
// a mask of the same size (PNG, base64); the marked pixels are filled from their surroundings
// (ImageRoutes.kt's inpaint) and the result is kept in memory, at the URL the reply gives. The API key must be the config's
// key_pu and the client id a signed-in token; a refusal comes as a 200 reply with its own code.
package backend

import com.google.gson.JsonObject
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
        BackendServer.FileReply("image/png", results[call.query["id"]] ?: throw BackendServer.Failure(404, "no such result", "NOT_FOUND"))
    }
}
