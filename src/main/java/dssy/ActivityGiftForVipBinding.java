/*
 * Gives typed access to the gift-for-VIP screen's views, each found once by id in the constructor.
 * inflate builds the layout and passes it to bind, and the caller keeps the binding for as long as
 * it uses those views.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenratix.dashen.R;

/** View binding of res/layout/activity_gift_for_vip.xml. */
public final class ActivityGiftForVipBinding {

	public final LinearLayout root;
	public final LayoutToolbarBinding toolbar;
	public final Button btnGoMarket;
	public final Button btnPickImage;
	public final TextView tvReviewStatus;
	public final ImageView ivReviewImage;

	private ActivityGiftForVipBinding(final View view) {
		// The cast expects a LinearLayout root; another root type throws ClassCastException.
		root = (LinearLayout) view;
		// The toolbar is an included layout bound through its own binding class.
		toolbar = LayoutToolbarBinding.bind(view.findViewById(R.id.toolbar));
		btnGoMarket = view.findViewById(R.id.btn_go_market);
		btnPickImage = view.findViewById(R.id.btn_pick_image);
		// findViewById gives null for an id the layout lacks, so each field holds a view only
		// while the layout keeps that id.
		tvReviewStatus = view.findViewById(R.id.tv_review_status);
		ivReviewImage = view.findViewById(R.id.iv_review_image);
	}

	public static ActivityGiftForVipBinding inflate(final LayoutInflater inflater) {
		return bind(inflater.inflate(R.layout.activity_gift_for_vip, null, false));
	}

	public static ActivityGiftForVipBinding bind(final View view) {
		return new ActivityGiftForVipBinding(view);
	}
}
