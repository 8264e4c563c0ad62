/*
 * Wraps ShareForVipViewModel.loadShareHistories as a coroutine body. invoke passes the function
 * the coroutine's continuation and returns its value, which is either the result or the marker
 * saying it suspended.
 */
package dssy;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/** The coroutine that runs ShareForVipViewModel.loadShareHistories. */
public final class LoadShareHistoriesTask implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
	private final ShareForVipViewModel viewModel;

	public LoadShareHistoriesTask(final ShareForVipViewModel viewModel, final Continuation<?> completion) {
		this.viewModel = viewModel;
	}

	@Override
	public Object invoke(final CoroutineScope scope, final Continuation<? super Unit> continuation) {
		return viewModel.loadShareHistories(continuation);
	}
}
