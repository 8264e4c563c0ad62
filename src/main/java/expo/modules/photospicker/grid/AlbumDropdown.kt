/*
 * Drives the album overlay: the activity pushes albums in through submit, a title tap calls
 * toggle, and each row loads its cover through the shared ThumbnailLoader. Choosing a row or
 * tapping the overlay background hides it. Every show and hide reports the new state through
 * onVisibilityChange, which the activity uses to rotate its arrow.
 */
package expo.modules.photospicker.grid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import expo.modules.photospicker.MediaKind
import expo.modules.photospicker.R

/**
 * The album switcher overlay. [toggle] shows or hides the album list; selecting an album
 * hides the list and reports it via [onSelect].
 */
internal class AlbumDropdown(
  private val overlay: FrameLayout,
  list: RecyclerView,
  private val loader: ThumbnailLoader,
  private val kind: MediaKind,
  private val onSelect: (Album) -> Unit,
  private val onVisibilityChange: (Boolean) -> Unit = {},
) {
  // The inner adapter reads albums directly, so it must be notified each time albums is
  // reassigned.
  private val adapter = AlbumAdapter()
  private var albums: List<Album> = emptyList()

  init {
    list.layoutManager = LinearLayoutManager(list.context)
    list.adapter = adapter
    overlay.setOnClickListener { hide() } // tapping the overlay dismisses
  }

  fun submit(newAlbums: List<Album>) {
    albums = newAlbums
    // A full rebind with no diffing, because the whole list is replaced at once.
    adapter.notifyDataSetChanged()
  }

  // The overlay's visibility is the only open or closed state; no separate flag is kept.
  fun toggle() = if (overlay.visibility == View.VISIBLE) hide() else show()

  fun hide() {
    overlay.visibility = View.GONE
    // Reports false even when the overlay was already gone, so listeners must tolerate repeated
    // calls.
    onVisibilityChange(false)
  }

  private fun show() {
    // With no albums (not loaded yet, or no media), the overlay stays closed and no visibility
    // callback fires.
    if (albums.isEmpty()) return
    overlay.visibility = View.VISIBLE
    onVisibilityChange(true)
  }

  private inner class AlbumAdapter : RecyclerView.Adapter<AlbumHolder>() {
    override fun getItemCount() = albums.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumHolder {
      val view = LayoutInflater.from(parent.context)
        .inflate(R.layout.pp_item_album_row, parent, false)
      return AlbumHolder(view)
    }

    override fun onBindViewHolder(holder: AlbumHolder, position: Int) {
      val album = albums[position]
      // Requests the cover at the image view's layout width, but never below 96 px; a MATCH_PARENT
      // or WRAP_CONTENT width is negative and so becomes 96.
      loader.bind(holder.cover, album.cover, kind, holder.cover.layoutParams.width.coerceAtLeast(96))
      holder.name.text = album.name
      holder.count.text = album.count.toString()
      holder.itemView.setOnClickListener {
        // Hides before reporting, so the overlay is already closed when the activity swaps the
        // grid contents.
        hide()
        onSelect(album)
      }
    }

    /**
     * Cancels any pending cover load so a reused row does not receive the previous album's image.
     */
    override fun onViewRecycled(holder: AlbumHolder) = loader.cancel(holder.cover)
  }

  private class AlbumHolder(view: View) : RecyclerView.ViewHolder(view) {
    val cover: ImageView = view.findViewById(R.id.pp_album_cover)
    val name: TextView = view.findViewById(R.id.pp_album_name)
    val count: TextView = view.findViewById(R.id.pp_album_count)
  }
}
