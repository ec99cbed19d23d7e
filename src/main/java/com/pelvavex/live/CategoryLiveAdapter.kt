package com.pelvavex.live

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvavex.R

/**
 * The category column of the live screen: name, number, channel count and lock of each row, the
 * selected row marked.
 */
class CategoryLiveAdapter(
    private val activity: LiveActivity,
    private var items: List<LiveCategory>,
    private val onItemClick: (LiveCategory) -> Unit
) : RecyclerView.Adapter<CategoryLiveAdapter.CategoryViewHolder>() {

    var selectedPosition = 0

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_category_name)
        val tvCount: TextView = itemView.findViewById(R.id.tv_category_count)
        val tvNumber: TextView = itemView.findViewById(R.id.tv_category_number)
        val imgLock: ImageView = itemView.findViewById(R.id.img_category_lock)
    }

    fun updateData(newItems: List<LiveCategory>) {
        items = newItems.toList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder =
        CategoryViewHolder(LayoutInflater.from(activity).inflate(R.layout.live_item_category, parent, false))

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val item = items[position]
        holder.tvName.text = item.category_name
        holder.tvNumber.text = if (item.orderIndex > 0) item.orderIndex.toString() else ""
        holder.tvCount.text = if (item.category_id == "ADD_GROUP_ID") "+" else activity.getChannelCount(item.category_id).toString()
        holder.imgLock.visibility = if (activity.isCategoryLockedCached(item.category_id)) View.VISIBLE else View.GONE

        holder.itemView.isFocusable = true
        holder.itemView.isClickable = true
        holder.itemView.setBackgroundResource(if (position == selectedPosition) R.drawable.live_bg_item_selected else 0)
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            val previous = selectedPosition
            selectedPosition = pos
            notifyItemChanged(previous)
            notifyItemChanged(pos)
            onItemClick(items[pos])
        }
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            val pos = holder.bindingAdapterPosition
            v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else if (pos == selectedPosition) R.drawable.live_bg_item_selected else 0)
        }
    }

    override fun getItemCount(): Int = items.size
}
