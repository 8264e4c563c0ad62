package dssy;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Hands the tickets loaded (or the error) to the redeem screen. */
public final class TicketResultHandler implements Function1<Object, Unit> {
	private final RedeemVipView view;

	public TicketResultHandler(final RedeemVipView view) {
		this.view = view;
	}

	@Override
	public Unit invoke(final Object result) {
		if (result instanceof Throwable) {
			view.showError((Throwable) result);
		} else {
			view.onTicketsLoaded((List) result);
		}
		return Unit.INSTANCE;
	}
}
