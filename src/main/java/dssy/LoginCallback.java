package dssy;

import android.content.Context;
import android.os.Message;

/** The login screen as its view model and WeChat's login reply (WxCallbackRegistry, key 1) see it. */
public interface LoginCallback {
	Context getContext();

	void showLoading(String message, LoadingCancelCallback listener);

	void hideLoading();

	void showToast(String message);

	void onError(Throwable t);

	void handleMessage(Message msg);
}
