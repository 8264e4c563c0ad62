/*
 * Gives typed access to the views of the activity_vip layout: a goods list, a comment row, two
 * payment-method labels, a pay button and three legal-text labels. inflate builds the tree without
 * a parent and passes it to bind. The private constructor looks each view up once by id.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.zenratix.dashen.R;

/** View binding of res/layout/activity_vip.xml. */
public final class ActivityVipBinding {

	public final LinearLayout root;
	public final LayoutToolbarBinding toolbar;
	public final RecyclerView rvGoods;
	public final LinearLayout llComments;
	/**
	 * Despite the cl prefix, both payment-method fields are typed TextView. The layout must
	 * declare a TextView, or a subclass of it, under these ids.
	 */
	public final TextView clVipPayMethodAlipay;
	public final TextView clVipPayMethodWechat;
	public final Button btnPay;
	public final TextView tvAgreement;
	public final TextView tvPrivacy;
	public final TextView tvService;

	private ActivityVipBinding(final View view) {
		root = (LinearLayout) view;
		// The toolbar is wrapped by its own binding, so its inner views are reached through
		// toolbar.
		toolbar = LayoutToolbarBinding.bind(view.findViewById(R.id.toolbar));
		rvGoods = view.findViewById(R.id.rv_goods);
		llComments = view.findViewById(R.id.ll_comments);
		clVipPayMethodAlipay = view.findViewById(R.id.cl_vip_pay_method_alipay);
		clVipPayMethodWechat = view.findViewById(R.id.cl_vip_pay_method_wechat);
		btnPay = view.findViewById(R.id.btn_pay);
		tvAgreement = view.findViewById(R.id.tv_agreement);
		tvPrivacy = view.findViewById(R.id.tv_privacy);
		tvService = view.findViewById(R.id.tv_service);
	}

	public static ActivityVipBinding inflate(final LayoutInflater inflater) {
		// No parent is given, so root comes back detached and the caller attaches it.
		return bind(inflater.inflate(R.layout.activity_vip, null, false));
	}

	public static ActivityVipBinding bind(final View view) {
		return new ActivityVipBinding(view);
	}
}
