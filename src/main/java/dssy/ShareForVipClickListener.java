/*
 * Routes the share-for-VIP screen's taps by a selector fixed at construction. It can share the app
 * through the system chooser, open the materials or history screen, or submit a link. Submitting
 * reads the input field, pulls a URL out of it with parseShareCode, shows a loading dialog and
 * hands the URL to the activity's view model; the listener itself waits for no result.
 */
package dssy;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.zenratix.dashen.R;
import com.zenratix.dashen.entity.AppConfig;
import com.zenratix.dashen.ui.activity.SFVHistoryActivity;
import com.zenratix.dashen.ui.activity.ShareForVipActivity;
import com.zenratix.dashen.ui.activity.ShareMaterialActivity;

/** Clicks of ShareForVipActivity: 0 share the app, 1 the share materials, 2 submit the share link, 3 the links submitted. */
public final class ShareForVipClickListener implements View.OnClickListener {
	private final ShareForVipActivity activity;
	private final int selector;

	public ShareForVipClickListener(final ShareForVipActivity activity, final int selector) {
		this.activity = activity;
		this.selector = selector;
	}

	@Override
	public void onClick(final View v) {
		// A selector outside 0 to 3 matches no case, so the tap does nothing.
		switch (selector) {
			case 0: {
				// The config live data must already hold a value here. The shared text is its
				// title and URL joined by a space.
				final AppConfig config = AppInjector.component.appConfigViewModelProvider.get().appConfig.getValue();
				final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, config.getShareTitle() + " " + config.getShareUrl());
				activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.sfv_go_share)));
				break;
			}
			case 1:
				ShareMaterialActivity.Companion.start(activity);
				break;
			case 2: {
				final String text = activity.binding.edtSfvSubmit.getText().toString().trim();
				final String code = CoroutineUtils.parseShareCode(text);
				// Text with no http(s) URL gives null, which isEmpty also catches. Nothing is
				// sent, and a hint toast is shown instead.
				if (TextUtils.isEmpty(code)) {
					activity.showToast(activity.getString(R.string.sfv_submit_hint));
					return;
				}
				activity.showDialog(activity.getString(R.string.text_requesting), null);
				activity.sfvViewModel.submit(code);
				break;
			}
			case 3:
				SFVHistoryActivity.Companion.start(activity);
				break;
		}
	}
}
