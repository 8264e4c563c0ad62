package dssy;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Hands the tickets loaded (or the error) to the tickets screen. */
public final class TicketsLoadedCallback implements Function1<Object, Unit> {
	private final TicketView view;

	public TicketsLoadedCallback(final TicketView view) {
		this.view = view;
	}

	@Override
	public Unit invoke(final Object result) {
		view.hideLoading();
		if (result instanceof Throwable) {
			view.showError((Throwable) result);
		} else {
			view.showTickets((List) result);
		}
		return Unit.INSTANCE;
	}
}
