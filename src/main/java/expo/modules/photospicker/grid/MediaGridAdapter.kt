/*
 * Shows media cells for the current album and draws each cell's selection badge by asking the
 * activity through selectionIndexOf, rather than holding any selection itself. Full binds load the
 * thumbnail, the duration label and the badge. refreshSelection triggers payload binds that redo
 * only the badge and scrim and leave the thumbnail load alone. Taps and long presses are passed
 * straight to the activity's callbacks.
 */
package expo.modules.photospicker.grid

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import expo.modules.photospicker.MediaKind
import expo.modules.photospicker.R

/**
 * Grid adapter. Each cell's thumbnail is bound and cancelled through [ThumbnailLoader];
 * selection changes are rebound with a partial payload via [refreshSelection].
 */
internal class MediaGridAdapter(
  private val loader: ThumbnailLoader,
  private val kind: MediaKind,
  private val multiSelect: Boolean,
  private val cellSizePx: Int,
  private val primaryTint: () -> Int?,
  private val onTap: (MediaItem) -> Unit,
  private val onLongPress: (MediaItem) -> Unit,
  private val selectionIndexOf: (MediaItem) -> Int?,
) : RecyclerView.Adapter<MediaGridAdapter.CellHolder>() {
  /**
   * Replaced in one step by submit; the adapter never changes it in place.
   */
  private var items: List<MediaItem> = emptyList()

  init {
    // Stable ids come from MediaItem.id, so ids must be unique within a submitted list.
    setHasStableIds(true)
  }

  fun submit(newItems: List<MediaItem>) {
    items = newItems
    notifyDataSetChanged()
  }

  /**
   * Returns null for an out-of-range position instead of throwing.
   */
  fun itemAt(position: Int): MediaItem? = items.getOrNull(position)

  /**
   * Scans items linearly with one notify per match, skipping ids not in this list. Example:
   * changed {5, 9} with only 9 shown rebinds one cell.
   */
  fun refreshSelection(changed: Collection<Long>) {
    if (changed.isEmpty()) return
    items.forEachIndexed { index, item ->
      if (item.id in changed) notifyItemChanged(index, PAYLOAD_SELECTION)
    }
  }

  override fun getItemCount() = items.size

  override fun getItemId(position: Int) = items[position].id

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellHolder {
    val view = LayoutInflater.from(parent.context)
      .inflate(R.layout.pp_item_media_cell, parent, false)
    // Full width, fixed height of cellSizePx.
    view.layoutParams = view.layoutParams.apply {
      width = ViewGroup.LayoutParams.MATCH_PARENT
      // The grid sets the width per column; the fixed height makes cells square when cellSizePx
      // equals the column width.
      height = cellSizePx
    }
    return CellHolder(view)
  }

  override fun onBindViewHolder(holder: CellHolder, position: Int) {
    val item = items[position]
    // Each full bind starts a thumbnail load, and onViewRecycled cancels it.
    loader.bind(holder.thumb, item, kind, cellSizePx)

    // Hidden when durationMs is null; the text is only set when a duration is present.
    holder.duration.visibility = if (item.durationMs != null) View.VISIBLE else View.GONE
    item.durationMs?.let { holder.duration.text = formatDuration(it) }

    // The badge is hidden entirely in single mode.
    holder.check.visibility = if (multiSelect) View.VISIBLE else View.GONE
    bindSelection(holder, item)

    // The listeners capture this item, so they are reset on every full bind of a reused holder.
    holder.itemView.setOnClickListener { onTap(item) }
    holder.itemView.setOnLongClickListener {
      onLongPress(item)
      true
    }
  }

  override fun onBindViewHolder(holder: CellHolder, position: Int, payloads: MutableList<Any>) {
    // A payload containing the selection marker updates only the badge and scrim; any other
    // payload falls back to a full bind through super.
    if (payloads.contains(PAYLOAD_SELECTION)) {
      bindSelection(holder, items[position])
    } else {
      super.onBindViewHolder(holder, position, payloads)
    }
  }

  /**
   * Cancels the pending load so a reused cell does not show a previous item's thumbnail.
   */
  override fun onViewRecycled(holder: CellHolder) = loader.cancel(holder.thumb)

  private fun bindSelection(holder: CellHolder, item: MediaItem) {
    // In single mode the scrim is always hidden and the badge text is never set.
    if (!multiSelect) {
      holder.selectedScrim.visibility = View.GONE
      return
    }
    val selectedIndex = selectionIndexOf(item)
    if (selectedIndex != null) {
      holder.check.setBackgroundResource(R.drawable.pp_check_badge)
      // Without a theme primary colour, the badge drawable keeps its own tint.
      primaryTint()?.let {
        holder.check.backgroundTintList = ColorStateList.valueOf(it)
      }
      holder.check.text = selectedIndex.toString()
      holder.selectedScrim.visibility = View.VISIBLE
    } else {
      // The tint is cleared so an idle badge on a reused holder does not keep the selected colour.
      holder.check.backgroundTintList = null
      holder.check.setBackgroundResource(R.drawable.pp_check_badge_idle)
      holder.check.text = ""
      holder.selectedScrim.visibility = View.GONE
    }
  }

  /**
   * Truncates to whole seconds: 65,000 ms gives 1:05, and 3,725,000 ms gives 1:02:05.
   */
  private fun formatDuration(ms: Long): String {
    val totalSeconds = ms / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
      String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
      String.format("%d:%02d", minutes, seconds)
    }
  }

  class CellHolder(view: View) : RecyclerView.ViewHolder(view) {
    val thumb: ImageView = view.findViewById(R.id.pp_thumb)
    val duration: TextView = view.findViewById(R.id.pp_duration)
    val check: TextView = view.findViewById(R.id.pp_check)
    val selectedScrim: View = view.findViewById(R.id.pp_selected_scrim)
  }

  companion object {
    /**
     * Marker passed to notifyItemChanged and checked in the payload bind.
     */
    private const val PAYLOAD_SELECTION = "selection"
  }
}
