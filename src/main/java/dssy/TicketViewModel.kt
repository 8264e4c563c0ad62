package dssy

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** The user's tickets (MyTickets) and redeeming a code for VIP (RedeemVip). */
class TicketViewModel(private val repository: TicketRepository) : ViewModel() {
    /** The tickets, or the Throwable that stopped their load. */
    @JvmField
    val ticketsLiveData = MutableLiveData<Any>()

    suspend fun loadTickets() {
        ticketsLiveData.value = runCatching { repository.getTickets() }.getOrElse { it }
    }

    /** Redeems the code; on success the view hears of it and the tickets are loaded again. */
    fun redeem(code: String, view: RedeemVipView) {
        viewModelScope.launch {
            runCatching { repository.redeem(code) }
                .onSuccess {
                    view.hideLoading()
                    view.onTicketRedeemed()
                    loadTickets()
                }
                .onFailure {
                    view.hideLoading()
                    view.showError(it)
                }
        }
    }
}
