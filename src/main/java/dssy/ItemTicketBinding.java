/*
 * Gives one ticket row's benefit, gift-code and expiry texts and its share control, each found by
 * id once per row. inflate makes a detached row and hands it to bind.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenratix.dashen.R;

/** View binding of res/layout/item_ticket.xml. */
public final class ItemTicketBinding {

	public final LinearLayout root;
	public final TextView tvBenefits;
	public final TextView tvGiftCode;
	public final TextView tvExpireTime;
	/**
	 * The share control is typed as a TextView, so the view with this id must be a TextView or a
	 * subclass of one.
	 */
	public final TextView btnShare;

	private ItemTicketBinding(final View view) {
		root = (LinearLayout) view;
		tvBenefits = view.findViewById(R.id.tv_benefits);
		tvGiftCode = view.findViewById(R.id.tv_gift_code);
		tvExpireTime = view.findViewById(R.id.tv_expire_time);
		btnShare = view.findViewById(R.id.btn_share);
	}

	public static ItemTicketBinding inflate(final LayoutInflater inflater) {
		return bind(inflater.inflate(R.layout.item_ticket, null, false));
	}

	public static ItemTicketBinding bind(final View view) {
		return new ItemTicketBinding(view);
	}
}
