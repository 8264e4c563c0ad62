/*
 * A clickable span that opens the user agreement URL from the string resources in WebActivity. Its
 * text is drawn with no underline, and because super is never called it does not get the link
 * colour either.
 */
package dssy;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.zenratix.dashen.R;
import com.zenratix.dashen.ui.activity.WebActivity;

/** Text that opens the user agreement when tapped. */
public final class UserAgreementSpan extends ClickableSpan {
	private final Context context;

	public UserAgreementSpan(final Context context) {
		this.context = context;
	}

	@Override
	public void onClick(final View widget) {
		WebActivity.companion.start(context, context.getString(R.string.url_user_agreement));
	}

	@Override
	public void updateDrawState(final TextPaint ds) {
		ds.setUnderlineText(false);
	}
}
