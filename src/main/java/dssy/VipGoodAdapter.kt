/*
 * Shows the VipGood entries of items, drawing each one's selected flag as the check mark and as
 * the content background; a tap goes to the ItemClickListener, which owns the selection. Assigning
 * items does not notify the adapter, so whoever sets it has to refresh the list.
 */
package dssy

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenratix.dashen.R
import com.zenratix.dashen.entity.VipGood

/** The VIP products; a tap goes to the listener, which marks the selected one. */
class VipGoodAdapter(private val listener: ItemClickListener) : RecyclerView.Adapter<VipGoodAdapter.VH>() {
    var items: List<VipGood> = emptyList()

    class VH(val binding: ItemVipGoodBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemVipGoodBinding.bind(LayoutInflater.from(parent.context).inflate(R.layout.item_vip_good, parent, false)))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val good = items[position]
        holder.binding.apply {
            tvTag.text = good.tag
            tvProductName.text = good.productName
            tvPrice.text = "\uffe5${good.price}"
            tvPromotion.text = good.promotionText
            ivCheck.isSelected = good.selected
            llContent.setBackgroundResource(if (good.selected) R.drawable.widget_good_bg_selected else R.drawable.widget_good_bg_unselected)
            // The position is read at tap time, so it reflects moves since binding; it is -1 once
            // the holder is no longer bound.
            root.setOnClickListener { listener.onItemClick(good, holder, it, holder.bindingAdapterPosition) }
        }
    }
}
