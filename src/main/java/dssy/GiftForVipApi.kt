package dssy

import com.zenratix.dashen.entity.SendVipReviewInfo
import com.zenratix.dashen.entity.UploadFileResponse
import com.zenratix.dashen.network.BackendClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Base64

/** Gift for VIP through the backend: uploading the screenshot (as Base64 in JSON), sending it for review, the review. */
class GiftForVipApi(private val client: BackendClient) {
    /** The user's review; null when none was sent yet. */
    suspend fun getReviewInfo(): SendVipReviewInfo? = withContext(Dispatchers.IO) {
        client.get<SendVipReviewInfo?>("/api/vip/review", SendVipReviewInfo::class.java)
    }

    suspend fun uploadFile(file: File): UploadFileResponse = withContext(Dispatchers.IO) {
        client.post<UploadFileResponse>(
            "/api/files",
            mapOf("name" to file.name, "content" to Base64.getEncoder().encodeToString(file.readBytes())),
            UploadFileResponse::class.java
        )
    }

    suspend fun sendReview(image: String): SendVipReviewInfo = withContext(Dispatchers.IO) {
        client.post<SendVipReviewInfo>("/api/vip/review", mapOf("image" to image), SendVipReviewInfo::class.java)
    }
}
