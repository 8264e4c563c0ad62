/*
 * Adapts GiftForVipViewModel.loadReviewInfo to a coroutine block: invoking it with a scope runs
 * the load, which stores the review or the failure in giftResult.
 */
package dssy;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/** The coroutine that runs GiftForVipViewModel.loadReviewInfo. */
public final class GiftForVipLoadTask implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
	private final GiftForVipViewModel viewModel;

	public GiftForVipLoadTask(final GiftForVipViewModel viewModel, final Continuation<?> completion) {
		this.viewModel = viewModel;
	}

	@Override
	public Object invoke(final CoroutineScope scope, final Continuation<? super Unit> continuation) {
		// The continuation is passed straight through, so the load suspends and resumes on the
		// caller's coroutine.
		return viewModel.loadReviewInfo(continuation);
	}
}
