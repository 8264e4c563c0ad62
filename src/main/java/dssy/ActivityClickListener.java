/*
 * One OnClickListener class serves several screens: target holds the screen and selector picks
 * which click is handled, so each case casts target to its own activity type. Fields are set once
 * in the constructor and only read in onClick.
 */
package dssy;

import android.text.TextUtils;
import android.view.View;

import com.zenratix.dashen.R;
import com.zenratix.dashen.entity.MediaDownloadTask;
import com.zenratix.dashen.ui.activity.DownloadListActivity;
import com.zenratix.dashen.ui.activity.RedeemVipActivity;

/** Clicks on a screen's views. Selectors: 3 DownloadListActivity's clear button (deletes every download once confirmed), 6 RedeemVipActivity's redeem button (redeems the code typed). */
public final class ActivityClickListener implements View.OnClickListener {
	public final Object target;
	public final int selector;

	public ActivityClickListener(final Object target, final int selector) {
		this.target = target;
		this.selector = selector;
	}

	@Override
	public void onClick(final View v) {
		switch (selector) {
			case 6: {
				// This cast throws ClassCastException if target is not the activity this selector
				// expects.
				final RedeemVipActivity activity = (RedeemVipActivity) target;
				final String code = activity.binding.edtRedeemVipCode.getText().toString().trim();
				// The code is trimmed first, so a blank or spaces-only entry shows a toast and
				// sends nothing.
				if (TextUtils.isEmpty(code)) {
					activity.showToast(activity.getString(R.string.redeem_vip_code_missing));
					return;
				}
				// The loading dialog is shown before the view model's redeem call, which gets the
				// activity along with the code.
				UiHelper.showLoadingDialog(activity, activity.getString(R.string.text_requesting), null);
				activity.ticketViewModel.redeem(code, activity);
				break;
			}
			case 3: {
				// clear: every download and its file, once confirmed
				final DownloadListActivity activity = (DownloadListActivity) target;
				final ConfirmDialog dialog = new ConfirmDialog(activity);
				dialog.setTitleText(activity.getString(R.string.text_reminder));
				dialog.setMessageText(activity.getString(R.string.dl_clear_message));
				dialog.setNegativeText(activity.getString(R.string.text_cancel));
				dialog.setPositiveText(activity.getString(R.string.text_ok));
				dialog.listener = () -> {
					// The list comes from getDownloads, and each task is removed through the same
					// service's deleteDownload.
					for (final MediaDownloadTask task : activity.mMediaDownloadService.getDownloads()) {
						activity.mMediaDownloadService.deleteDownload(task);
					}
				};
				dialog.show();
				break;
			}
			default:
				// An unknown selector fails on the first click rather than doing nothing.
				throw new IllegalArgumentException("selector " + selector);
		}
	}
}
