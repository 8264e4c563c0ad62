package dssy;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Told which item of a list was tapped. */
public interface ItemClickListener {
	void onItemClick(Object data, RecyclerView.ViewHolder vh, View view, int position);
}
