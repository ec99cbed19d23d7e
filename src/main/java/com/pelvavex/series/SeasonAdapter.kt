/*
 * Shows season labels as a single-choice list for remote-control (D-pad) navigation and reports
 * each new choice through onSeasonSelected. One row at a time is marked selected in red, and the
 * row with focus is shown in gold. A click changes the selection, rebinds the old and new rows so
 * their colors update, then calls the callback. Enter or center presses act as clicks, and the
 * forward arrow key sends focus to the activity's episode list.
 */
package com.pelvavex.series

import android.content.Context
import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvavex.R

class SeasonAdapter(
    private val context: Context,
    private val seasons: List<String>,
    private val onSeasonSelected: (String) -> Unit
) : RecyclerView.Adapter<SeasonAdapter.SeasonViewHolder>() {

    /**
     * Starts at 0, so the first season appears selected before any click; only the click listener
     * changes it.
     */
    private var selectedPosition = 0
    // Colors
    private val goldColor = Color.parseColor("#FFD700")
    private val redColor = Color.parseColor("#FF0000")
    private val defaultTextColor = Color.WHITE
    private val transparentBg = Color.TRANSPARENT

    override fun getItemCount() = seasons.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.live_item_category, parent, false)
        return SeasonViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: SeasonViewHolder, position: Int) {
        holder.tvName?.text = context.getString(R.string.season_number_format, seasons[position])
        // Hide other fields
        holder.tvCount?.visibility = View.GONE
        holder.tvNumber?.visibility = View.GONE

        holder.itemView.isFocusable = true
        holder.itemView.isClickable = true
        // With touch-mode focus off, a tap fires the click at once instead of first only taking
        // focus.
        holder.itemView.isFocusableInTouchMode = false

        // Initial state
        if (position == selectedPosition) {
            holder.tvName?.setTextColor(redColor)
            holder.itemView.setBackgroundResource(R.drawable.live_bg_item_selected)
        } else {
            holder.tvName?.setTextColor(defaultTextColor)
            holder.itemView.setBackgroundColor(transparentBg)
        }

        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                holder.tvName?.setTextColor(goldColor)
                v.setBackgroundResource(R.drawable.live_bg_item_focused)
            } else {
                // The bind-time position is captured here, which is why the click handler rebinds
                // both affected rows so their listeners compare against the new selection.
                if (position == selectedPosition) {
                    holder.tvName?.setTextColor(redColor)
                    v.setBackgroundResource(R.drawable.live_bg_item_selected)
                } else {
                    holder.tvName?.setTextColor(defaultTextColor)
                    v.setBackgroundColor(transparentBg)
                }
            }
        }

        holder.itemView.setOnClickListener {
            val currentPos = holder.bindingAdapterPosition
            // Ignores clicks on a holder no longer bound to a row, and repeat clicks on the
            // current selection, so the callback runs once per change.
            if (currentPos != RecyclerView.NO_POSITION && currentPos != selectedPosition) {
                val previous = selectedPosition
                selectedPosition = currentPos
                notifyItemChanged(previous)
                notifyItemChanged(selectedPosition)
                onSeasonSelected(seasons[currentPos])
            }
        }

        holder.itemView.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // The forward key is mirrored: DPAD_LEFT under right-to-left layout, DPAD_RIGHT
                // otherwise.
                val nextKey = if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
                
                // Handle Enter/Center Click
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    v.performClick()
                    return@setOnKeyListener true
                }
                
                if (keyCode == nextKey) {
                    // If the context is not a SeriesDetailsActivity, nothing gets focus, but the
                    // key is still consumed.
                    val activity = context as? SeriesDetailsActivity
                    activity?.listEpisodes?.requestFocus()
                    return@setOnKeyListener true
                }
            }
            // Other keys, and every key-up event, fall through to default focus handling.
            false
        }
    }

    class SeasonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Falls back to tv_channel_name when the layout lacks tv_category_name, and all three
         * views are nullable, so missing views are skipped.
         */
        val tvName: TextView? = itemView.findViewById<TextView>(R.id.tv_category_name)
            ?: itemView.findViewById(R.id.tv_channel_name)
        val tvCount: TextView? = itemView.findViewById(R.id.tv_category_count)
        val tvNumber: TextView? = itemView.findViewById(R.id.tv_category_number)
    }
}
