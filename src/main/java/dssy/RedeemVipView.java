package dssy;

import android.content.Context;

import java.util.List;

/** The redeem screen as the ticket and user view models report back to it. */
public interface RedeemVipView {
	void onTicketsLoaded(List ticketList);

	void onTicketRedeemed();

	Context viewContext();

	void hideLoading();

	void showToast(String msg);

	void showConfirm(String msg, DialogCallback callback);

	void showError(Throwable t);
}
