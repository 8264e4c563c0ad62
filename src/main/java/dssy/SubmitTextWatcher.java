/*
 * Keeps the share screen's submit button enabled only while the input holds something other than
 * whitespace; only afterTextChanged does any work.
 */
package dssy;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.zenratix.dashen.ui.activity.ShareForVipActivity;

/** Lets the submit button be tapped only while a share link is typed. */
public final class SubmitTextWatcher implements TextWatcher {
	private final ShareForVipActivity activity;

	public SubmitTextWatcher(final ShareForVipActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public void afterTextChanged(final Editable s) {
		// A field of only spaces counts as empty. Any other text enables the button, even with no
		// URL in it, since parseShareCode only checks when the button is tapped.
		activity.binding.btnSubmit.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
	}
}
