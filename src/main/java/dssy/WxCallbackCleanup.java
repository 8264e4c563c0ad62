package dssy;

import java.util.List;
import java.util.function.Consumer;

/** Takes a destroyed screen out of a list of WxCallbackRegistry (1: LoginActivity). */
public final class WxCallbackCleanup implements Consumer<List<LoginCallback>> {
	private final LoginCallback callback;
	private final int selector;

	public WxCallbackCleanup(final LoginCallback callback, final int selector) {
		this.callback = callback;
		this.selector = selector;
	}

	@Override
	public void accept(final List<LoginCallback> list) {
		if (selector == 1) {
			list.remove(callback);
		}
	}
}
