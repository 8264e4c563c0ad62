/*
 * Gives typed access to the views of the activity_sfv_history layout. inflate builds the view tree
 * with no parent and passes it to bind. bind's private constructor looks each view up by id once,
 * so the screen reads fields instead of repeating lookups.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.zenratix.dashen.R;

/** View binding of res/layout/activity_sfv_history.xml. */
public final class ActivitySfvHistoryBinding {

	public final LinearLayout root;
	public final LayoutToolbarBinding toolbar;
	public final LoadingAnimView loadingView;
	public final RecyclerView rvHistory;

	private ActivitySfvHistoryBinding(final View view) {
		// The layout's top view must be a LinearLayout, or this cast throws ClassCastException
		// before any lookup runs.
		root = (LinearLayout) view;
		toolbar = LayoutToolbarBinding.bind(view.findViewById(R.id.toolbar));
		loadingView = view.findViewById(R.id.loading_view);
		rvHistory = view.findViewById(R.id.rv_history);
	}

	public static ActivitySfvHistoryBinding inflate(final LayoutInflater inflater) {
		return bind(inflater.inflate(R.layout.activity_sfv_history, null, false));
	}

	public static ActivitySfvHistoryBinding bind(final View view) {
		return new ActivitySfvHistoryBinding(view);
	}
}
