/*
 * Observes the view model's giftResult, which holds a SendVipReviewInfo, null or a Throwable. It
 * first hides the loading dialog, then either shows the error or picks a status text and loads the
 * review image.
 */
package dssy;

import com.bumptech.glide.Glide;
import com.zenratix.dashen.R;
import com.zenratix.dashen.entity.SendVipReviewInfo;
import com.zenratix.dashen.ui.activity.GiftForVipActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Shows the review of the user's screenshot (none, reviewing, passed or denied), or the error. */
public final class GiftForVipViewCallback implements Function1<Object, Unit> {
	private final GiftForVipActivity activity;

	public GiftForVipViewCallback(final GiftForVipActivity activity) {
		this.activity = activity;
	}

	@Override
	public Unit invoke(final Object result) {
		activity.dismissLoading();
		// A Throwable means the call failed, so the status text and image are left as they were.
		if (result instanceof Throwable) {
			activity.showError((Throwable) result);
			return Unit.INSTANCE;
		}
		final SendVipReviewInfo info = (SendVipReviewInfo) result;
		final Integer status = info == null ? null : info.getStatus();
		final String text;
		// No review at all and a review without a status both show the none text; any status other
		// than pass or deny counts as reviewing.
		if (status == null) {
			text = activity.getString(R.string.gift_for_vip_none);
		} else if (status == SendVipReviewInfo.STATUS_PASS) {
			text = activity.getString(R.string.gift_for_vip_pass);
		} else if (status == SendVipReviewInfo.STATUS_DENY) {
			text = activity.getString(R.string.gift_for_vip_deny, info.getRemark());
		} else {
			text = activity.getString(R.string.gift_for_vip_reviewing);
		}
		activity.binding.tvReviewStatus.setText(text);
		// The image is loaded only when the review has one, so otherwise the previous image stays.
		if (info != null && info.getImage() != null) {
			Glide.with(activity).load(info.getImage()).into(activity.binding.ivReviewImage);
		}
		return Unit.INSTANCE;
	}
}
