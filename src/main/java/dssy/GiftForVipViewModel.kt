package dssy

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.io.File

/** Gift for VIP: the review of the user's screenshot of a store rating, and sending one. */
class GiftForVipViewModel(private val api: GiftForVipApi) : ViewModel() {
    /** The review (SendVipReviewInfo; null: none sent yet), or the Throwable that stopped the call. */
    @JvmField
    val giftResult = MutableLiveData<Any?>()

    suspend fun loadReviewInfo() {
        giftResult.value = runCatching { api.getReviewInfo() }.getOrElse { it }
    }

    /** Uploads the picked screenshot, then sends it for review. */
    fun submit(image: File) {
        viewModelScope.launch {
            giftResult.value = runCatching { api.sendReview(api.uploadFile(image).path!!) }.getOrElse { it }
        }
    }
}
