/*
 * Gives one history row's share-link, creation-time and result texts. inflate makes a detached row
 * and passes it through bind, so both paths build the binding the same way.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenratix.dashen.R;

/** View binding of res/layout/item_sfv_history.xml. */
public final class ItemSfvHistoryBinding {

	public final LinearLayout root;
	public final TextView tvShareUrl;
	public final TextView tvCreateTime;
	public final TextView tvResult;

	private ItemSfvHistoryBinding(final View view) {
		// The row's root must be a LinearLayout, or this cast throws.
		root = (LinearLayout) view;
		tvShareUrl = view.findViewById(R.id.tv_share_url);
		tvCreateTime = view.findViewById(R.id.tv_create_time);
		tvResult = view.findViewById(R.id.tv_result);
	}

	public static ItemSfvHistoryBinding inflate(final LayoutInflater inflater) {
		return bind(inflater.inflate(R.layout.item_sfv_history, null, false));
	}

	public static ItemSfvHistoryBinding bind(final View view) {
		return new ItemSfvHistoryBinding(view);
	}
}
