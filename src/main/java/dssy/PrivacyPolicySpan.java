/*
 * Makes a span of text a link to the privacy policy: a tap opens the web screen on the URL taken
 * from resources.
 */
package dssy;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.zenratix.dashen.R;
import com.zenratix.dashen.ui.activity.WebActivity;

/** Text that opens the privacy policy when tapped. */
public final class PrivacyPolicySpan extends ClickableSpan {
	private final Context context;

	public PrivacyPolicySpan(final Context context) {
		this.context = context;
	}

	@Override
	public void onClick(final View widget) {
		WebActivity.companion.start(context, context.getString(R.string.url_privacy_policy));
	}

	@Override
	public void updateDrawState(final TextPaint ds) {
		// super is not called, so neither the underline nor the link colour a ClickableSpan would
		// apply is drawn, and the text keeps its paint's colour.
		ds.setUnderlineText(false);
	}
}
