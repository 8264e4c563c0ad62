package dssy

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.zenratix.dashen.entity.ResourceExtractResult
import com.zenratix.dashen.network.BackendClient
import kotlin.concurrent.thread

/** What the resource extract screen shows of its work. */
interface ResourceExtractView {
    fun viewContext(): Context
    fun hideLoading()
    fun showToast(msg: String)
    fun showConfirm(msg: String, callback: DialogCallback)
    fun showError(t: Throwable)
}

/** The backend's extract call: the shared text in, the videos, images, audio and text found at its link out. */
class ResourceExtractRepository(private val client: BackendClient) {
    fun extract(text: String): ResourceExtractResult =
        client.post("/api/resource/extract", mapOf("text" to text), ResourceExtractResult::class.java)
}

class ResourceExtractViewModel(private val repository: ResourceExtractRepository) {
    @JvmField val resultLiveData = MutableLiveData<ResourceExtractResult>()

    fun extract(view: ResourceExtractView, text: String) {
        thread {
            try {
                resultLiveData.postValue(repository.extract(text))
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post { view.showError(e) }
            }
        }
    }
}
