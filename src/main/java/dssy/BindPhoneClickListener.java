/*
 * Handles the two buttons of BindPhoneActivity. Both read the phone field first and stop with a
 * toast unless it has exactly 11 characters. Selector 0 shows a loading dialog and asks
 * mUserViewModel to send a code. Any other selector also needs a non-empty SMS code before it
 * shows the dialog and calls bindPhone.
 */
package dssy;

import android.view.View;

import com.zenratix.dashen.R;
import com.zenratix.dashen.ui.activity.BindPhoneActivity;

/** Clicks of BindPhoneActivity: 0 send the SMS code to the phone typed, 1 bind that phone with the code. */
public final class BindPhoneClickListener implements View.OnClickListener {
	private final BindPhoneActivity activity;
	private final int selector;

	public BindPhoneClickListener(final BindPhoneActivity activity, final int selector) {
		this.activity = activity;
		this.selector = selector;
	}

	@Override
	public void onClick(final View v) {
		final String phone = activity.mBinding.edtBindPhonePhone.getText().toString();
		// Only the length is checked, so any 11 characters pass, while 10 or 12 show the
		// illegal-phone toast.
		if (phone.length() != 11) {
			activity.showToast(activity.getString(R.string.error_msg_illegal_phone));
			return;
		}
		// Selector 0 means send the code, and any other value falls through to the bind path.
		if (selector == 0) {
			activity.showDialog(activity.getString(R.string.text_requesting), null);
			activity.mUserViewModel.sendCode(phone, activity);
			return;
		}
		// The code is read only on the bind path. An empty code stops with a toast before any
		// dialog is shown.
		final String smsCode = activity.mBinding.edtBindPhoneSmsCode.getText().toString();
		if (smsCode.isEmpty()) {
			activity.showToast(activity.getString(R.string.error_msg_smscode_is_missing));
			return;
		}
		// The dialog is shown before the request, so the result callbacks must dismiss it.
		activity.showDialog(activity.getString(R.string.text_requesting), null);
		activity.mUserViewModel.bindPhone(phone, smsCode);
	}
}
