/*
 * Holds the redeem-VIP screen's toolbar, code field and redeem button, each found once by id;
 * inflate builds the layout and passes it to bind.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.zenratix.dashen.R;

/** View binding of res/layout/activity_redeem_vip.xml. */
public final class ActivityRedeemVipBinding {

	public final LinearLayout root;
	public final LayoutToolbarBinding toolbar;
	/**
	 * ActivityClickListener's redeem case reads this field's text, trimmed, before sending it.
	 */
	public final EditText edtRedeemVipCode;
	public final Button btnRedeemVip;

	private ActivityRedeemVipBinding(final View view) {
		// The cast expects a LinearLayout root; any other type throws here.
		root = (LinearLayout) view;
		toolbar = LayoutToolbarBinding.bind(view.findViewById(R.id.toolbar));
		edtRedeemVipCode = view.findViewById(R.id.edt_redeem_vip_code);
		btnRedeemVip = view.findViewById(R.id.btn_redeem_vip);
	}

	public static ActivityRedeemVipBinding inflate(final LayoutInflater inflater) {
		return bind(inflater.inflate(R.layout.activity_redeem_vip, null, false));
	}

	public static ActivityRedeemVipBinding bind(final View view) {
		return new ActivityRedeemVipBinding(view);
	}
}
