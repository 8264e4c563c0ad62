package dssy;

import com.zenratix.dashen.ui.activity.ShareForVipActivity;

/** The share link found on the clipboard accepted: puts it in the submit field. */
public final class ClipCodeConfirmListener implements DialogCallback {
	private final ShareForVipActivity activity;
	private final String code;

	public ClipCodeConfirmListener(final ShareForVipActivity activity, final String code) {
		this.activity = activity;
		this.code = code;
	}

	@Override
	public void onConfirm() {
		activity.binding.edtSfvSubmit.setText(code);
		activity.binding.edtSfvSubmit.setSelection(code.length());
	}
}
