/*
 * Holds the login screen's views in final fields, each found once by id: phone and SMS code
 * inputs, the code button, both sign-in routes with their last-used labels, and the agreement
 * controls. inflate builds the layout and passes it to bind.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenratix.dashen.R;

/** View binding of res/layout/activity_login.xml. */
public final class ActivityLoginBinding {

	public final LinearLayout root;
	public final LayoutToolbarBinding toolbar;
	public final EditText edtLoginPhone;
	public final EditText edtLoginSmsCode;
	public final TextView btnGetCode;
	public final TextView tvLoginLastLoginWayPhone;
	public final Button btnLogin;
	public final TextView tvLoginLastLoginWayWechat;
	public final Button btnLoginWechat;
	public final ImageView ivAgree;
	public final TextView tvAgreement;

	private ActivityLoginBinding(final View view) {
		// The cast expects a LinearLayout root; another root type throws.
		root = (LinearLayout) view;
		toolbar = LayoutToolbarBinding.bind(view.findViewById(R.id.toolbar));
		edtLoginPhone = view.findViewById(R.id.edt_login_phone);
		edtLoginSmsCode = view.findViewById(R.id.edt_login_sms_code);
		// Typed as TextView, so the layout may declare any TextView here, a Button included, since
		// Button extends TextView.
		btnGetCode = view.findViewById(R.id.btn_get_code);
		tvLoginLastLoginWayPhone = view.findViewById(R.id.tv_login_last_login_way_phone);
		btnLogin = view.findViewById(R.id.btn_login);
		tvLoginLastLoginWayWechat = view.findViewById(R.id.tv_login_last_login_way_wechat);
		btnLoginWechat = view.findViewById(R.id.btn_login_wechat);
		// An id missing from the layout leaves its field null; nothing here checks.
		ivAgree = view.findViewById(R.id.iv_agree);
		tvAgreement = view.findViewById(R.id.tv_agreement);
	}

	public static ActivityLoginBinding inflate(final LayoutInflater inflater) {
		// Inflated without a parent; the root's layout_ attributes apply once the activity
		// attaches it.
		return bind(inflater.inflate(R.layout.activity_login, null, false));
	}

	public static ActivityLoginBinding bind(final View view) {
		return new ActivityLoginBinding(view);
	}
}
