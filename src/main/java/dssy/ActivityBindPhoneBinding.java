/*
 * Holds the bind-phone screen's views in final fields, each looked up once by id, so the activity
 * reads fields instead of searching the tree. inflate builds the layout and hands it to bind,
 * which wraps it.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenratix.dashen.R;

/** View binding of res/layout/activity_bind_phone.xml. */
public final class ActivityBindPhoneBinding {

	public final LinearLayout root;
	public final LayoutToolbarBinding toolbar;
	public final EditText edtBindPhonePhone;
	public final EditText edtBindPhoneSmsCode;
	public final TextView btnSendSmsCode;
	public final Button btnConfirm;

	private ActivityBindPhoneBinding(final View view) {
		// The cast expects the layout's top view to be a LinearLayout; any other root throws
		// ClassCastException here.
		root = (LinearLayout) view;
		// The toolbar is an included layout with its own binding, built from the view under the
		// toolbar id.
		toolbar = LayoutToolbarBinding.bind(view.findViewById(R.id.toolbar));
		edtBindPhonePhone = view.findViewById(R.id.edt_bind_phone_phone);
		edtBindPhoneSmsCode = view.findViewById(R.id.edt_bind_phone_sms_code);
		btnSendSmsCode = view.findViewById(R.id.btn_send_sms_code);
		btnConfirm = view.findViewById(R.id.btn_confirm);
	}

	public static ActivityBindPhoneBinding inflate(final LayoutInflater inflater) {
		// Inflated with no parent, so the root's layout_ attributes take effect only when the
		// caller attaches it, as setContentView does.
		return bind(inflater.inflate(R.layout.activity_bind_phone, null, false));
	}

	public static ActivityBindPhoneBinding bind(final View view) {
		return new ActivityBindPhoneBinding(view);
	}
}
