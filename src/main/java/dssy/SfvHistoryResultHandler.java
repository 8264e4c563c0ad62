package dssy;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Hands the share links submitted (or the error) to the history screen. */
public final class SfvHistoryResultHandler implements Function1<Object, Unit> {
	private final SfvHistoryView view;

	public SfvHistoryResultHandler(final SfvHistoryView view) {
		this.view = view;
	}

	@Override
	public Unit invoke(final Object result) {
		if (result instanceof Throwable) {
			view.showError((Throwable) result);
		} else {
			view.onShareHistoriesLoaded((List) result);
		}
		return Unit.INSTANCE;
	}
}
