package dssy

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Share for VIP: the share materials, submitting a share link, and the links submitted. */
class ShareForVipViewModel(private val repository: ShareForVipRepository) : ViewModel() {
    /** The link just submitted, or the Throwable that refused it. */
    @JvmField
    val submitState = MutableLiveData<Any>()

    /** The share materials, or the Throwable that stopped their load. */
    @JvmField
    val materialsState = MutableLiveData<Any>()

    /** The links submitted (SFVHistory), or the Throwable that stopped their load. */
    @JvmField
    val historyLiveData = MutableLiveData<Any>()

    suspend fun loadMaterials() {
        materialsState.value = runCatching { repository.getShareMaterials() }.getOrElse { it }
    }

    suspend fun loadShareHistories() {
        historyLiveData.value = runCatching { repository.getShareHistories() }.getOrElse { it }
    }

    fun submit(shareUrl: String) {
        viewModelScope.launch {
            submitState.value = runCatching { repository.submit(shareUrl); shareUrl }.getOrElse { it }
        }
    }
}
