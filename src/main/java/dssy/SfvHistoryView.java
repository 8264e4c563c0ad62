package dssy;

import android.content.Context;

import java.util.List;

/** The share history screen as its view model's results reach it. */
public interface SfvHistoryView {
	void showVipPrompt(CharSequence sequence);

	void onShareMaterialsLoaded(List shareMaterials);

	void onShareHistoriesLoaded(List shareHistories);

	Context viewContext();

	void hideLoading();

	void showToast(String msg);

	void showConfirm(String msg, DialogCallback callback);

	void showError(Throwable t);
}
