package dssy;

import com.zenratix.dashen.ui.activity.LoginActivity;

/** Goes on with the WeChat login once the user has agreed. */
public final class WechatLoginAction implements AgreeAction {
	private final LoginActivity activity;

	public WechatLoginAction(final LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void perform() {
		activity.loginWithWechat();
	}
}
