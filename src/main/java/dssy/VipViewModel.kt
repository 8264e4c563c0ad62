package dssy

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenratix.dashen.entity.UserComment
import com.zenratix.dashen.entity.VipOrder
import com.zenratix.dashen.entity.VipOrderStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The VIP screen: the users' comments, creating an order and asking the server whether it is paid. */
class VipViewModel(private val repository: VipRepository) : ViewModel() {
    /** Rows of comments, filled once the server's comments arrive. */
    @JvmField
    val commentLists: List<CommentRow> = List(2) { CommentRow() }
    @JvmField
    val orderLiveData = MutableLiveData<VipOrder>()

    /** Whether the last order queried is paid, as the server says. */
    @JvmField
    val payResultLiveData = MutableLiveData<Boolean>()

    init {
        viewModelScope.launch {
            runCatching { repository.getUserComments() }.onSuccess { comments ->
                comments.forEachIndexed { i, comment -> commentLists[i % commentLists.size].add(comment) }
                commentLists.forEach { it.onChanged?.invoke() }
            }
        }
    }

    suspend fun createOrder(productId: String, payMethod: String): VipOrder =
        repository.createOrder(productId, payMethod).also { orderLiveData.value = it }

    /** Asks the server about the order, again a second later up to three times while it is unpaid. */
    fun queryOrder(attempt: Int, orderId: String) {
        viewModelScope.launch {
            val paid = runCatching { repository.queryOrder(orderId).status == VipOrderStatus.PAY_SUCCESS }
                .getOrDefault(false)
            if (paid || attempt >= 2) {
                payResultLiveData.value = paid
            } else {
                delay(1000)
                queryOrder(attempt + 1, orderId)
            }
        }
    }
}

/** One row of comments; its adapter hears when comments are added. */
class CommentRow : ArrayList<UserComment>() {
    var onChanged: (() -> Unit)? = null
}
