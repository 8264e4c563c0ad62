/*
 * Shows a list that mixes submitted share records with an EmptyHistoryItem placeholder. The item's
 * class picks view type 1 for the placeholder and 0 for anything else, and creating and binding
 * both branch on that split. A placeholder becomes a centred TextView built in code, and a record
 * inflates the item layout. The public items list starts empty, so nothing shows until it is
 * assigned.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenratix.dashen.R;
import com.zenratix.dashen.entity.SFVHistory;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The share links submitted (SFVHistory), or one EmptyHistoryItem saying there are none. */
public final class SfvHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public List<Object> items = Collections.emptyList();

	@Override
	public int getItemViewType(final int position) {
		// Anything that is not an EmptyHistoryItem counts as a record, and binding then casts it
		// to SFVHistory.
		return items.get(position) instanceof EmptyHistoryItem ? 1 : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		if (viewType == 1) {
			final TextView text = new TextView(parent.getContext());
			// This padding is in raw pixels, not dp.
			text.setPadding(0, 48, 0, 48);
			text.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
			text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return new RecyclerView.ViewHolder(text) {
			};
		}
		// The row is inflated with attachToRoot false so RecyclerView can add it itself. The
		// holder keeps only the root view, so the binding is made again on each bind.
		final ItemSfvHistoryBinding binding = ItemSfvHistoryBinding.bind(
				LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sfv_history, parent, false));
		return new RecyclerView.ViewHolder(binding.root) {
		};
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		final Object item = items.get(position);
		if (item instanceof EmptyHistoryItem) {
			((TextView) holder.itemView).setText(((EmptyHistoryItem) item).text);
			return;
		}
		final SFVHistory history = (SFVHistory) item;
		final ItemSfvHistoryBinding binding = ItemSfvHistoryBinding.bind(holder.itemView);
		binding.tvShareUrl.setText(history.getShareUrl());
		// getCreateTime is read as epoch milliseconds and shown as year/month/day with 24-hour
		// hours and minutes.
		binding.tvCreateTime.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(history.getCreateTime())));
		binding.tvResult.setText(history.getResult());
	}
}
