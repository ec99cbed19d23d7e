/*
 * Shows the list of EPG days and tracks which one is selected. The selected row gets red text and
 * the selected background, and other rows get white text. A focused row takes the focused
 * background, with yellow text unless it is the selected row. A click moves the selection, rebinds
 * the old and new rows, and reports to onDaySelected. setSelectedPosition moves the selection from
 * outside without calling the callback. The only mutable state is selectedPosition.
 */
package com.pelvavex.epg

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvavex.R

class EpgDayAdapter(
    private val days: List<EpgDay>,
    private val onDaySelected: (EpgDay, Int) -> Unit
) : RecyclerView.Adapter<EpgDayAdapter.DayViewHolder>() {

    /**
     * Starts at the first day whose isSelected is true, or 0 when none is, including for an empty
     * list. After that, selection lives only in this field and EpgDay.isSelected is not updated.
     */
    private var selectedPosition: Int = days.indexOfFirst { it.isSelected }.takeIf { it != -1 } ?: 0

    class DayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDayName: TextView = itemView.findViewById(R.id.tv_day_name)
        val tvDayDate: TextView = itemView.findViewById(R.id.tv_day_date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_epg_day, parent, false)
        return DayViewHolder(view)
    }

    override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
        val day = days[position]
        // The highlight comes from selectedPosition, not day.isSelected, so selection changes made
        // through this adapter show up when the row is rebound.
        val isSelected = (position == selectedPosition)

        // Text
        holder.tvDayName.text = day.dayName
        holder.tvDayDate.text = day.dayDate

        val redColor = Color.parseColor("#FF0000")
        val whiteColor = Color.parseColor("#FFFFFF")

        if (isSelected) {
            holder.tvDayName.setTextColor(redColor)
            holder.tvDayDate.setTextColor(redColor)
            holder.itemView.setBackgroundResource(R.drawable.live_bg_epg_item_selected)
        } else {
            holder.tvDayName.setTextColor(whiteColor)
            holder.tvDayDate.setTextColor(whiteColor)
            holder.itemView.setBackgroundResource(R.drawable.live_bg_epg_item_normal)
        }

        // The position is read when the event fires, because the holder may have been rebound or
        // moved since binding. NO_POSITION leaves the row unchanged. Losing focus restores the
        // same look the bind step gives.
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            val currentPosition = holder.bindingAdapterPosition
            if (currentPosition == RecyclerView.NO_POSITION) return@setOnFocusChangeListener

            if (hasFocus) {
                view.setBackgroundResource(R.drawable.live_bg_epg_item_focused)
                if (currentPosition == selectedPosition) {
                    holder.tvDayName.setTextColor(redColor)
                    holder.tvDayDate.setTextColor(redColor)
                } else {
                    holder.tvDayName.setTextColor(Color.parseColor("#FFD700")) // Yellowish focus text
                    holder.tvDayDate.setTextColor(Color.parseColor("#FFD700"))
                }
            } else {
                if (currentPosition == selectedPosition) {
                    holder.tvDayName.setTextColor(redColor)
                    holder.tvDayDate.setTextColor(redColor)
                    view.setBackgroundResource(R.drawable.live_bg_epg_item_selected)
                } else {
                    holder.tvDayName.setTextColor(whiteColor)
                    holder.tvDayDate.setTextColor(whiteColor)
                    view.setBackgroundResource(R.drawable.live_bg_epg_item_normal)
                }
            }
        }

        // Both the old and new rows are rebound so that the old one loses its red highlight.
        // Clicking the already selected row notifies the same position twice and still calls the
        // callback, passing the day captured at bind time with the position read now.
        holder.itemView.setOnClickListener {
            val currentPos = holder.bindingAdapterPosition
            if (currentPos == RecyclerView.NO_POSITION) return@setOnClickListener
            
            val previousPos = selectedPosition
            selectedPosition = currentPos
            notifyItemChanged(previousPos)
            notifyItemChanged(selectedPosition)
            onDaySelected(day, selectedPosition)
        }
    }

    override fun getItemCount(): Int = days.size

    /**
     * Positions outside days.indices, or equal to the current one, are ignored, and onDaySelected
     * is never called here. For example, with 0 selected, setSelectedPosition(3) rebinds rows 0
     * and 3.
     */
    fun setSelectedPosition(position: Int) {
        if (position in days.indices && position != selectedPosition) {
            val previousPos = selectedPosition
            selectedPosition = position
            notifyItemChanged(previousPos)
            notifyItemChanged(selectedPosition)
        }
    }

    /**
     * Returns 0 for an empty list, even though no row exists there.
     */
    fun getSelectedPosition(): Int = selectedPosition
}
