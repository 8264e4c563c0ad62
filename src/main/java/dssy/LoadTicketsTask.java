/*
 * Wraps TicketViewModel.loadTickets as a coroutine body. invoke passes the function the
 * coroutine's continuation and returns its value, which is either the result or the marker saying
 * it suspended.
 */
package dssy;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/** The coroutine that runs TicketViewModel.loadTickets. */
public final class LoadTicketsTask implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
	private final TicketViewModel viewModel;

	public LoadTicketsTask(final TicketViewModel viewModel, final Continuation<?> completion) {
		this.viewModel = viewModel;
	}

	@Override
	public Object invoke(final CoroutineScope scope, final Continuation<? super Unit> continuation) {
		return viewModel.loadTickets(continuation);
	}
}
