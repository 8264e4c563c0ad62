package dssy;

import com.zenratix.dashen.ui.activity.LoginActivity;

/** The agreement dialog of LoginActivity agreed to: marks the agreement agreed and goes on with the login. */
public final class AgreementDialogListener implements DialogCallback {
	private final LoginActivity activity;
	private final AgreeAction action;

	public AgreementDialogListener(final LoginActivity activity, final AgreeAction action) {
		this.activity = activity;
		this.action = action;
	}

	@Override
	public void onConfirm() {
		activity.mBinding.ivAgree.setSelected(true);
		activity.mBinding.tvAgreement.setSelected(true);
		action.perform();
	}
}
