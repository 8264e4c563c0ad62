package dssy;

import android.os.Message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The native screens waiting for WeChat's pay reply, by key (2: VipActivity). WechatCallbackBus,
 * which gets every reply that WXPayEntryActivity receives, posts each pay reply here.
 */
public final class EventBus {
	private static final EventBus INSTANCE = new EventBus();

	public final Map<Integer, List<PayResultCallback>> listeners = new ConcurrentHashMap<>();

	public static EventBus instance() {
		return INSTANCE;
	}

	public void register(final int key, final PayResultCallback listener) {
		listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/** Hands the reply to each listener under the key as a Message whose what is the key. */
	public void post(final int key, final Object reply) {
		final List<PayResultCallback> list = listeners.get(key);
		if (list == null) {
			return;
		}
		for (final PayResultCallback listener : list) {
			listener.handlePayResult(Message.obtain(null, key, reply));
		}
	}
}
