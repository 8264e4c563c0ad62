package dssy;

import android.os.Message;

/** A screen waiting for WeChat's pay reply through EventBus (key 2: VipActivity). */
public interface PayResultCallback {
	void handlePayResult(Message message);
}
