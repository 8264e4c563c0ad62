package dssy;

import android.os.Message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The native screens waiting for WeChat's login reply, by key (1: LoginActivity). WechatCallbackBus,
 * which gets every reply that WXEntryActivity receives, posts each login reply here.
 */
public final class WxCallbackRegistry {
	private static final WxCallbackRegistry INSTANCE = new WxCallbackRegistry();

	public final Map<Integer, List<LoginCallback>> callbacks = new ConcurrentHashMap<>();

	public static WxCallbackRegistry instance() {
		return INSTANCE;
	}

	public void register(final int key, final LoginCallback callback) {
		callbacks.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(callback);
	}

	/** Hands the reply to each callback under the key as a Message whose what is the key. */
	public void post(final int key, final Object reply) {
		final List<LoginCallback> list = callbacks.get(key);
		if (list == null) {
			return;
		}
		for (final LoginCallback callback : list) {
			callback.handleMessage(Message.obtain(null, key, reply));
		}
	}
}
