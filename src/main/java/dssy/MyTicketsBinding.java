/*
 * Inflates or binds the tickets screen's layout and keeps its toolbar, description label and
 * ticket list as final fields. Inflate goes through bind, so both paths build the binding the same
 * way.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.zenratix.dashen.R;

/** View binding of res/layout/activity_my_tickets.xml. */
public final class MyTicketsBinding {

	public final LinearLayout root;
	public final LayoutToolbarBinding toolbar;
	public final TextView tvMyTicketsDesc;
	public final RecyclerView rvTickets;

	private MyTicketsBinding(final View view) {
		// The view passed to bind must be the layout's LinearLayout root, or this cast throws.
		root = (LinearLayout) view;
		toolbar = LayoutToolbarBinding.bind(view.findViewById(R.id.toolbar));
		tvMyTicketsDesc = view.findViewById(R.id.tv_my_tickets_desc);
		rvTickets = view.findViewById(R.id.rv_tickets);
	}

	public static MyTicketsBinding inflate(final LayoutInflater inflater) {
		return bind(inflater.inflate(R.layout.activity_my_tickets, null, false));
	}

	public static MyTicketsBinding bind(final View view) {
		return new MyTicketsBinding(view);
	}
}
