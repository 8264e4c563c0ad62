package dssy

import android.graphics.Bitmap
import android.util.Base64
import androidx.lifecycle.MutableLiveData
import com.zenratix.dashen.entity.UploadFileResponse
import com.zenratix.dashen.network.BackendClient
import java.io.ByteArrayOutputStream

/** Where the server put a step's erased image; [key] is its URL. */
data class EraseResult(val url: String) {
    fun key(): String = url
}

/** The backend's inpaint call: the image and the mask (white where to erase) as PNG. */
class ImageEraseRepository(private val client: BackendClient) {
    fun inpaint(image: ByteArray, mask: ByteArray): UploadFileResponse =
        client.post(
            "/api/image/inpaint",
            mapOf("image" to Base64.encodeToString(image, Base64.NO_WRAP), "mask" to Base64.encodeToString(mask, Base64.NO_WRAP)),
            UploadFileResponse::class.java
        )
}

class ImageEraseViewModel(private val repository: ImageEraseRepository) {
    /** The URL of each erased image, in the order they come back. */
    @JvmField val eraseResult = MutableLiveData<EraseResult>()

    /** Blocks: run it off the main thread. */
    fun erase(image: Bitmap, mask: Bitmap) {
        eraseResult.postValue(EraseResult(repository.inpaint(image.toPng(), mask.toPng()).url!!))
    }
}

internal fun Bitmap.toPng(): ByteArray = ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
