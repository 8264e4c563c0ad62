package dssy;

import com.zenratix.dashen.ui.activity.LoginActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** A login or a code that failed: closes the loading dialog and shows why. */
public final class LoginErrorHandler implements Function1<Throwable, Unit> {
	private final LoginActivity activity;

	public LoginErrorHandler(final LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public Unit invoke(final Throwable t) {
		activity.hideLoading();
		activity.onError(t);
		return Unit.INSTANCE;
	}
}
