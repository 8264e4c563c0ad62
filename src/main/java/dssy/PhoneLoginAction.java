package dssy;

import com.zenratix.dashen.ui.activity.LoginActivity;

/** Goes on with the phone login once the user has agreed. */
public final class PhoneLoginAction implements AgreeAction {
	private final LoginActivity activity;

	public PhoneLoginAction(final LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void perform() {
		activity.loginWithPhone();
	}
}
