/*
 * Wraps three backend calls for sharing for VIP. Each suspends and runs its blocking client call
 * on the IO dispatcher, so callers may start them from the main thread. Both lists are parsed
 * through an anonymous TypeToken so the generic element type survives erasure. Submitting posts
 * the URL as a shareUrl field and discards the JSON reply.
 */
package dssy

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zenratix.dashen.entity.SFVHistory
import com.zenratix.dashen.entity.ShareMaterial
import com.zenratix.dashen.network.BackendClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Share for VIP through the backend: the share materials, submitting a share link, the links submitted. */
class ShareForVipRepository(private val client: BackendClient) {
    suspend fun getShareMaterials(): List<ShareMaterial> = withContext(Dispatchers.IO) {
        client.get<List<ShareMaterial>>("/api/share/materials", object : TypeToken<List<ShareMaterial>>() {}.type)
    }

    suspend fun getShareHistories(): List<SFVHistory> = withContext(Dispatchers.IO) {
        // Submissions are read from the same path that submit posts to.
        client.get<List<SFVHistory>>("/api/share/submissions", object : TypeToken<List<SFVHistory>>() {}.type)
    }

    suspend fun submit(shareUrl: String) {
        withContext(Dispatchers.IO) {
            client.post<JsonObject>("/api/share/submissions", mapOf("shareUrl" to shareUrl), JsonObject::class.java)
        }
    }
}
