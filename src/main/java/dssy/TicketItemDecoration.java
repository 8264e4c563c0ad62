/*
 * Adds space under every item of a list and nothing on the other sides.
 */
package dssy;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Keeps 8 dp between the items of a list. */
public final class TicketItemDecoration extends RecyclerView.ItemDecoration {
	@Override
	public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
		// Converts 8 dp to pixels by multiplying by density and truncating to an int, so density 3
		// gives 24.
		outRect.bottom = (int) (8 * view.getResources().getDisplayMetrics().density);
	}
}
