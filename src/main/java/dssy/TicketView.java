package dssy;

import android.content.Context;

import java.util.List;

/** The tickets screen (MyTickets) as its view model's results reach it. */
public interface TicketView {
	void showTickets(List ticketList);

	void onTicketAction();

	void showError(Throwable throwable);

	Context getViewContext();

	void hideLoading();

	void showToast(String tip);

	void showLoading(String tip, LoadingCancelCallback onCancel);
}
