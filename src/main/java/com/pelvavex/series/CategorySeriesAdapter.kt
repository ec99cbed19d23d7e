/*
 * Draws the series screen's category column and passes clicks to the activity's callback. The
 * activity owns the list and passes copies through updateData. The adapter only tracks which row
 * is selected, colouring it gold, and asks the activity on each bind whether the category is
 * locked. Rows are made focusable and clickable and swap their background when focus arrives or
 * leaves.
 */
package com.pelvavex.series

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvavex.R

/**
 * The category rows of the series screen: name, series count and a lock for locked categories.
 * The selected row is drawn in gold.
 */
class CategorySeriesAdapter(
    private val activity: SeriesActivity,
    private var categories: List<SeriesCategory>,
    private val onItemClick: (SeriesCategory) -> Unit
) : RecyclerView.Adapter<CategorySeriesAdapter.CategoryViewHolder>() {

    /**
     * Index of the highlighted row; it is 0, the first row, until a caller changes it.
     */
    private var selected = 0
    val selectedPosition: Int get() = selected

    /**
     * Only the old row is redrawn here, so the caller must refresh the new one. openCategory does
     * this with notifyItemChanged and moveCategory with a full list update.
     */
    fun setSelectedPosition(position: Int) {
        val previous = selected
        selected = position
        notifyItemChanged(previous)
    }

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_category_name)
        val tvCount: TextView? = itemView.findViewById(R.id.tv_category_count)
        val imgLock: ImageView? = itemView.findViewById(R.id.img_category_lock)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder =
        CategoryViewHolder(LayoutInflater.from(activity).inflate(R.layout.live_item_category, parent, false))

    override fun getItemCount(): Int = categories.size

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        holder.tvName.text = category.category_name
        holder.tvName.setTextColor(if (position == selected) Color.parseColor("#FFD700") else Color.WHITE)
        // The add-group row has no count.
        holder.tvCount?.visibility = if (category.category_id == "ADD_GROUP_ID") View.GONE else View.VISIBLE
        holder.tvCount?.text = category.seriesCount.toString()
        holder.imgLock?.visibility = if (activity.isCategoryLocked(category.category_id)) View.VISIBLE else View.GONE

        holder.itemView.isFocusable = true
        holder.itemView.isClickable = true
        holder.itemView.setBackgroundResource(R.drawable.live_bg_item_selected)
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected)
        }
        holder.itemView.setOnClickListener { onItemClick(category) }
    }

    /**
     * Copies the list, so later changes to the caller's list (moveCategory swaps categoriesList in
     * place) show only after the next call.
     */
    fun updateData(newCategories: List<SeriesCategory>) {
        categories = newCategories.toList()
        notifyDataSetChanged()
    }
}
