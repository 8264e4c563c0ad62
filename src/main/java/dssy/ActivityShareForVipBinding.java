/*
 * Gives typed access to the views of the activity_share_for_vip layout: the toolbar, the share and
 * submit texts, the input field and the buttons. inflate builds a detached view tree and hands it
 * to bind. The private constructor resolves every field once by id, so a screen sets its content
 * from root and wires listeners on the fields.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenratix.dashen.R;

/** View binding of res/layout/activity_share_for_vip.xml. */
public final class ActivityShareForVipBinding {

	public final LinearLayout root;
	public final LayoutToolbarBinding toolbar;
	public final TextView tvShareTip;
	public final TextView tvShareHint;
	public final Button btnGoShare;
	public final Button btnShareMaterial;
	public final TextView tvSubmitTip;
	public final TextView tvSubmitHint;
	public final EditText edtSfvSubmit;
	public final Button btnSubmit;
	/**
	 * This field is typed TextView although its name reads like a button. findViewById infers its
	 * type from the assignment, so if the layout's view has a different type, the cast fails here
	 * with ClassCastException.
	 */
	public final TextView btnShareHistory;

	private ActivityShareForVipBinding(final View view) {
		root = (LinearLayout) view;
		toolbar = LayoutToolbarBinding.bind(view.findViewById(R.id.toolbar));
		tvShareTip = view.findViewById(R.id.tv_share_tip);
		tvShareHint = view.findViewById(R.id.tv_share_hint);
		btnGoShare = view.findViewById(R.id.btn_go_share);
		btnShareMaterial = view.findViewById(R.id.btn_share_material);
		tvSubmitTip = view.findViewById(R.id.tv_submit_tip);
		tvSubmitHint = view.findViewById(R.id.tv_submit_hint);
		edtSfvSubmit = view.findViewById(R.id.edt_sfv_submit);
		btnSubmit = view.findViewById(R.id.btn_submit);
		btnShareHistory = view.findViewById(R.id.btn_share_history);
	}

	public static ActivityShareForVipBinding inflate(final LayoutInflater inflater) {
		// No parent is passed and attachToRoot is false, so the returned root is detached and the
		// caller must attach it itself.
		return bind(inflater.inflate(R.layout.activity_share_for_vip, null, false));
	}

	public static ActivityShareForVipBinding bind(final View view) {
		return new ActivityShareForVipBinding(view);
	}
}
