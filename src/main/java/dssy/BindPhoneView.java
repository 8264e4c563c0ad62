package dssy;

import android.content.Context;

/** The bind-phone screen as its click listener and results reach it. */
public interface BindPhoneView extends CountdownCallback {
	Context getActivityContext();

	void showDialog(String text, LoadingCancelCallback cb);

	void showToast(String text);

	void dismissLoading();

	void showError(Throwable e);
}
