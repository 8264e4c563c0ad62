/*
 * Shows the download list. The adapter renders a flat list mixing section title strings,
 * MediaDownloadTask rows and one shared footer marker, and reports clicks on a row's play, retry
 * and delete views to a listener. DownloadComparator orders tasks within a section, and
 * DownloadListCallback makes the activity rebuild its list and redraw every row whenever a task
 * changes. The two dialog callbacks delete or retry a task through the activity, and the last
 * helpers open and close streams without throwing.
 */
package dssy

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenratix.dashen.R
import com.zenratix.dashen.entity.MediaDownloadTask
import com.zenratix.dashen.ui.activity.DownloadListActivity
import java.io.Closeable
import java.io.IOException
import java.io.InputStream

/** A click on a child view (play, retry, delete) of the row showing [data]. */
interface OnItemChildClickListener<T, VH> {
    /**
     * position is read when the click happens, so it reflects the row's current place rather than
     * the place where it was bound.
     */
    fun onItemChildClick(data: T, vh: VH, view: View, position: Int)
}

/**
 * Keeps the row's binding so onBindViewHolder reaches its views without lookups.
 */
class DownloadHolder(@JvmField val binding: ItemDownloadBinding) : RecyclerView.ViewHolder(binding.root)

/** The download list's rows: a section title (a String), a download, or the list's [footer]. */
class DownloadListAdapter(
    private val items: List<Any>,
    private val listener: OnItemChildClickListener<MediaDownloadTask, DownloadHolder>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = items.size

    /**
     * The checks run in order: a task is recognised by its type, then the footer by identity (a
     * plain Any compares by reference), and anything else is taken as a title.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is MediaDownloadTask -> TYPE_DOWNLOAD
        footer -> TYPE_FOOTER
        else -> TYPE_TITLE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == TYPE_DOWNLOAD) {
            return DownloadHolder(ItemDownloadBinding.inflate(inflater, parent, false))
        }
        // Titles and the footer share one anonymous holder whose itemView must be a TextView,
        // since binding sets its text through a cast.
        return object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_download_section, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder !is DownloadHolder) {
            (holder.itemView as TextView).text =
                if (item == footer) holder.itemView.context.getString(R.string.dl_footer) else item as String
            return
        }
        val task = item as MediaDownloadTask
        val binding = holder.binding
        val context = binding.root.context
        binding.tvName.text = task.display_name
        // Any status other than success, failed or waiting counts as in progress and shows the
        // task's progress value.
        binding.tvStatus.text = when (task.status) {
            MediaDownloadServiceImpl.STATUS_SUCCESS -> context.getString(R.string.dl_status_done)
            // A null error reason is passed as an empty string, so the format argument is never
            // null.
            MediaDownloadServiceImpl.STATUS_FAILED -> context.getString(R.string.dl_status_failed, task.error_reason ?: "")
            MediaDownloadServiceImpl.STATUS_WAITING -> context.getString(R.string.dl_status_waiting)
            else -> context.getString(R.string.dl_status_progress, task.progress)
        }
        // Play is shown only for a finished task, and retry for every other status.
        binding.play.setVisible(task.status == MediaDownloadServiceImpl.STATUS_SUCCESS)
        binding.retry.setVisible(task.status != MediaDownloadServiceImpl.STATUS_SUCCESS)
        for (view in listOf(binding.play, binding.retry, binding.delete)) {
            // Listeners are set again on every bind because holders are recycled; each lambda
            // captures this bind's task.
            view.setOnClickListener { listener.onItemChildClick(task, holder, it, holder.bindingAdapterPosition) }
        }
    }

    companion object {
        private const val TYPE_TITLE = 0
        private const val TYPE_DOWNLOAD = 1
        private const val TYPE_FOOTER = 2

        /** Ends the finished section. */
        val footer = Any()
    }
}

/** Orders the downloading section oldest first (9) and the finished one newest first (10). */
class DownloadComparator(private val section: Int) : Comparator<MediaDownloadTask> {
    /**
     * Section 9 sorts by creation time, ascending; any other value sorts by modification time,
     * descending, so times 5 and 8 put the task with 8 first.
     */
    override fun compare(a: MediaDownloadTask, b: MediaDownloadTask) =
        if (section == 9) a.create_time.compareTo(b.create_time) else b.modify_time.compareTo(a.modify_time)
}

/** Rebuilds the download list on every change. */
class DownloadListCallback(private val activity: DownloadListActivity) : MediaDownloadCallback {
    override fun onDownloadChanged(task: MediaDownloadTask) {
        // The list is refreshed before the whole adapter is told to redraw, so the rows bind
        // against the new contents.
        activity.refreshList()
        activity.adapter.notifyDataSetChanged()
    }
}

/** The finished download's file is gone: drop its row. */
class MissingFileListener(private val activity: DownloadListActivity, private val task: MediaDownloadTask) : DialogCallback {
    override fun onConfirm() {
        // Deletion goes through the activity's download service rather than editing the list here.
        activity.mMediaDownloadService.deleteDownload(task)
    }
}

class RetryListener(private val activity: DownloadListActivity, private val task: MediaDownloadTask) : DialogCallback {
    override fun onConfirm() {
        // Confirming hands the task to the activity's retryDownload.
        activity.retryDownload(task)
    }
}

/**
 * Any exception while opening, such as a missing file or a denied permission, yields null; a
 * resolver that returns null gives null too, so callers check for it either way.
 */
fun Context.openInputStreamOrNull(uri: Uri): InputStream? =
    try {
        contentResolver.openInputStream(uri)
    } catch (e: Exception) {
        null
    }

object IoUtils {
    /** Closes [closeable], ignoring a failure to close. */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        // A null argument is skipped; only IOException is swallowed, so other failures from close
        // still propagate.
        try {
            closeable?.close()
        } catch (e: IOException) {
            // nothing was waiting on it
        }
    }
}
