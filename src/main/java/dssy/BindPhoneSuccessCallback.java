/*
 * Receives the result of the bind request, where null means success. Every call first dismisses
 * the loading dialog. It then either shows the error or confirms with a toast and closes the
 * screen.
 */
package dssy;

import com.zenratix.dashen.R;
import com.zenratix.dashen.ui.activity.BindPhoneActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The bind's result (null: bound): closes the screen, or shows why it failed. */
public final class BindPhoneSuccessCallback implements Function1<Throwable, Unit> {
	private final BindPhoneActivity activity;

	public BindPhoneSuccessCallback(final BindPhoneActivity activity) {
		this.activity = activity;
	}

	@Override
	public Unit invoke(final Throwable error) {
		// The dialog is dismissed before branching, so neither outcome leaves it on screen.
		activity.dismissLoading();
		if (error != null) {
			activity.showError(error);
			return Unit.INSTANCE;
		}
		activity.showToast(activity.getString(R.string.bind_phone_success));
		// Finishing happens only on success. On an error the user stays on the screen to retry.
		activity.finish();
		return Unit.INSTANCE;
	}
}
