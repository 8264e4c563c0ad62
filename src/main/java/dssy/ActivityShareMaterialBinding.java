/*
 * Gives typed access to the views of the activity_share_material layout: a tip, a SurfaceView and
 * an ImageView for the material, its text, and copy, change and save buttons. inflate builds the
 * tree without a parent and passes it to bind, which looks up each view once.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenratix.dashen.R;

/** View binding of res/layout/activity_share_material.xml. */
public final class ActivityShareMaterialBinding {

	public final LinearLayout root;
	public final LayoutToolbarBinding toolbar;
	public final TextView tvTip;
	public final SurfaceView svSm;
	public final ImageView ivSm;
	public final TextView tvContent;
	public final Button btnCopy;
	public final Button btnChange;
	public final Button btnSave;

	private ActivityShareMaterialBinding(final View view) {
		root = (LinearLayout) view;
		toolbar = LayoutToolbarBinding.bind(view.findViewById(R.id.toolbar));
		tvTip = view.findViewById(R.id.tv_tip);
		// The SurfaceView and the ImageView are separate fields, so a screen can use either one
		// for the material.
		svSm = view.findViewById(R.id.sv_sm);
		ivSm = view.findViewById(R.id.iv_sm);
		tvContent = view.findViewById(R.id.tv_content);
		btnCopy = view.findViewById(R.id.btn_copy);
		btnChange = view.findViewById(R.id.btn_change);
		btnSave = view.findViewById(R.id.btn_save);
	}

	public static ActivityShareMaterialBinding inflate(final LayoutInflater inflater) {
		// Because the tree is inflated without a parent, layout parameters on the XML root are not
		// resolved against any container.
		return bind(inflater.inflate(R.layout.activity_share_material, null, false));
	}

	public static ActivityShareMaterialBinding bind(final View view) {
		return new ActivityShareMaterialBinding(view);
	}
}
