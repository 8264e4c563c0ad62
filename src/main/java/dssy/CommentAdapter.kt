/*
 * Shows a CommentRow in a RecyclerView. Each row inflates item_user_comment and fills it with the
 * nickname and content of the comment at its position. Any change the CommentRow reports redraws
 * the whole list.
 */
package dssy

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenratix.dashen.R

/** One row of the users' comments on the VIP screen. */
class CommentAdapter(private val comments: CommentRow) : RecyclerView.Adapter<CommentAdapter.VH>() {
    init {
        // Every reported change rebinds all rows, with no per-item updates or animations.
        comments.onChanged = { notifyDataSetChanged() }
    }

    class VH(val binding: ItemUserCommentBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemUserCommentBinding.bind(LayoutInflater.from(parent.context).inflate(R.layout.item_user_comment, parent, false)))

    override fun getItemCount() = comments.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val comment = comments[position]
        holder.binding.tvNickname.text = comment.nickname
        holder.binding.tvContent.text = comment.content
    }
}
