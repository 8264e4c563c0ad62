package dssy;

import android.text.TextUtils;
import android.view.View;

import com.zenratix.dashen.R;
import com.zenratix.dashen.ui.activity.RedeemVipActivity;

/** Clicks on a screen's views. Selectors: 6 RedeemVipActivity's redeem button (redeems the code typed). */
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
				final RedeemVipActivity activity = (RedeemVipActivity) target;
				final String code = activity.binding.edtRedeemVipCode.getText().toString().trim();
				if (TextUtils.isEmpty(code)) {
					activity.showToast(activity.getString(R.string.redeem_vip_code_missing));
					return;
				}
				UiHelper.showLoadingDialog(activity, activity.getString(R.string.text_requesting), null);
				activity.ticketViewModel.redeem(code, activity);
				break;
			}
			default:
				throw new IllegalArgumentException("selector " + selector);
		}
	}
}
