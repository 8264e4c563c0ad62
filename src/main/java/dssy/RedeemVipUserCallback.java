package dssy;

import com.zenratix.dashen.R;
import com.zenratix.dashen.entity.User;
import com.zenratix.dashen.ui.activity.RedeemVipActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * After a redeem: once the user reloaded has a later VIP expiry than [before] (the user as it was),
 * says until when VIP now lasts; confirming closes the screen.
 */
public final class RedeemVipUserCallback {
	private final User before;
	private final RedeemVipActivity activity;

	public RedeemVipUserCallback(final User before, final RedeemVipActivity activity) {
		this.before = before;
		this.activity = activity;
	}

	public void onUser(final User user) {
		// the user the live data still held (before the reload) says nothing new
		if (user == null || user.getVipExpireTime() <= before.getVipExpireTime()) {
			return;
		}
		final String until = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date(user.getVipExpireTime()));
		activity.showConfirm(activity.getString(R.string.redeem_vip_success, until), activity::finish);
	}
}
