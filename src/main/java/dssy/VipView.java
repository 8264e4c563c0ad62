package dssy;

import android.content.Context;

/** The VIP screen as its click listener and pay flow see it. */
public interface VipView {
	Context getContext();

	void showLoading();

	void onError(Throwable e);

	void showToast(String msg);

	void showDialog(String msg, DialogCallback callback);
}
