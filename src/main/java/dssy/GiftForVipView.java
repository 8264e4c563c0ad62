package dssy;

import android.content.Context;

/** The gift-for-VIP screen as its view model's results reach it. */
public interface GiftForVipView {
	void showError(Throwable e);

	Context getActivityContext();

	void dismissLoading();

	void showToast(String text);

	void showDialog(String text, LoadingCancelCallback cb);
}
