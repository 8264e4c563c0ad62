/*
 * Gives one product row's views, each found by id once when the binding is built: a content
 * container, a check mark, and the tag, name, price and promotion texts. inflate makes a detached
 * row and hands it to bind.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenratix.dashen.R;

/** View binding of res/layout/item_vip_good.xml. */
public final class ItemVipGoodBinding {

	public final LinearLayout root;
	public final LinearLayout llContent;
	public final ImageView ivCheck;
	public final TextView tvTag;
	public final TextView tvProductName;
	public final TextView tvPrice;
	public final TextView tvPromotion;

	private ItemVipGoodBinding(final View view) {
		// root and llContent are separate LinearLayouts, and this cast needs the layout's root
		// itself to be one.
		root = (LinearLayout) view;
		llContent = view.findViewById(R.id.ll_content);
		ivCheck = view.findViewById(R.id.iv_check);
		tvTag = view.findViewById(R.id.tv_tag);
		tvProductName = view.findViewById(R.id.tv_product_name);
		tvPrice = view.findViewById(R.id.tv_price);
		tvPromotion = view.findViewById(R.id.tv_promotion);
	}

	public static ItemVipGoodBinding inflate(final LayoutInflater inflater) {
		return bind(inflater.inflate(R.layout.item_vip_good, null, false));
	}

	public static ItemVipGoodBinding bind(final View view) {
		return new ItemVipGoodBinding(view);
	}
}
