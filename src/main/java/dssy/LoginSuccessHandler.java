/*
 * Runs with the signed-in user once login succeeds. It hides the loading dialog, toasts the
 * success text and finishes LoginActivity, in that order.
 */
package dssy;

import com.zenratix.dashen.R;
import com.zenratix.dashen.entity.User;
import com.zenratix.dashen.ui.activity.LoginActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Signed in: closes the loading dialog and the login screen. */
public final class LoginSuccessHandler implements Function1<User, Unit> {
	private final LoginActivity activity;

	public LoginSuccessHandler(final LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public Unit invoke(final User user) {
		activity.hideLoading();
		activity.showToast(activity.getString(R.string.login_success));
		activity.finish();
		return Unit.INSTANCE;
	}
}
