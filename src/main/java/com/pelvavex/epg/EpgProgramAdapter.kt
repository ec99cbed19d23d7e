/*
 * Binds programme rows showing a start time and a title. Each timestamp is normalised from seconds
 * to milliseconds, then formatted in 12- or 24-hour local time according to a stored preference.
 * When there is no timestamp, the row falls back to the preformatted string. A programme airing at
 * bind time is coloured green, and a focused row turns gold. A click passes the programme at the
 * row's current position to the optional callback.
 */
package com.pelvavex.epg

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvavex.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class EpgProgramAdapter(
    private val programs: List<EpgProgram>,
    private val onProgramClick: ((EpgProgram) -> Unit)? = null
) : RecyclerView.Adapter<EpgProgramAdapter.ProgramViewHolder>() {

    class ProgramViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvProgramTime: TextView = itemView.findViewById(R.id.tv_program_time)
        val tvProgramTitle: TextView = itemView.findViewById(R.id.tv_program_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgramViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_epg_program, parent, false)
        return ProgramViewHolder(view)
    }

    /**
     * Both formatters are created once per adapter and reused for every bind. They use the device
     * time zone as it was when the adapter was built.
     */
    private val sdf12 = SimpleDateFormat("hh:mm a", Locale.ENGLISH).apply {
        timeZone = TimeZone.getDefault()
    }
    private val sdf24 = SimpleDateFormat("HH:mm", Locale.ENGLISH).apply {
        timeZone = TimeZone.getDefault()
    }
    
    /**
     * Read from shared preferences on the first bind and then kept for the adapter's lifetime, so
     * later changes to the setting are not seen by this adapter. A missing key defaults to "12",
     * and only the value "24" selects 24-hour format.
     */
    private var timeFormatPref: String? = null

    override fun onBindViewHolder(holder: ProgramViewHolder, position: Int) {
        val program = programs[position]
        
        // Determine time format preference
        if (timeFormatPref == null) {
            val prefs = holder.itemView.context.getSharedPreferences("TVPLUSPRO_SETTINGS", android.content.Context.MODE_PRIVATE)
            timeFormatPref = prefs.getString("TIME_FORMAT", "12")
        }
        val is24Hour = timeFormatPref == "24"

        // Timestamps below 10^10 are in seconds; convert them to milliseconds
        var startMsToUse = program.startTimestamp
        // For example, 1_700_000_000 is below 10^10, so it is treated as seconds and becomes
        // 1_700_000_000_000 ms. Values of 10^10 or more, and values of 0 or below, are left
        // unchanged.
        if (startMsToUse in 1L until 10_000_000_000L) startMsToUse *= 1000L

        var endMsToUse = program.endTimestamp
        if (endMsToUse in 1L until 10_000_000_000L) endMsToUse *= 1000L

        // Set program time (format handles it by local timezone)
        val displayTimeStr = if (startMsToUse > 0L) {
            if (is24Hour) sdf24.format(java.util.Date(startMsToUse)) else sdf12.format(java.util.Date(startMsToUse))
        } else {
            program.startTimeFormatted
        }
        holder.tvProgramTime.text = displayTimeStr
        holder.tvProgramTitle.text = program.title

        // Highlight the program that is currently airing
        val now = System.currentTimeMillis()
        // Both bounds are inclusive. The check runs only at bind time, so the green highlight does
        // not move until the row is rebound. When both timestamps are 0, the result is false
        // because now is positive.
        val isPlaying = (startMsToUse <= now && now <= endMsToUse)
        
        val defaultTitleColorStr = "#FFFFFF"
        val defaultTimeColorStr = "#AAAAAA"
        val playingColorStr = "#00FF00"
        val focusColorStr = "#FFD700"

        val playingTextColor = Color.parseColor(playingColorStr)
        val defaultTitleColor = Color.parseColor(defaultTitleColorStr)
        val defaultTimeColor = Color.parseColor(defaultTimeColorStr)
        val focusColor = Color.parseColor(focusColorStr)

        val finalTitleColor = if (isPlaying) playingTextColor else defaultTitleColor
        val finalTimeColor = if (isPlaying) playingTextColor else defaultTimeColor

        holder.tvProgramTitle.setTextColor(finalTitleColor)
        holder.tvProgramTime.setTextColor(finalTimeColor)

        // Normal state background
        holder.itemView.setBackgroundResource(R.drawable.live_bg_epg_item_normal)

        // Focus replaces both colours with gold. Losing focus restores the colours worked out at
        // bind time, so the airing state shown is the one from the last bind.
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.setBackgroundResource(R.drawable.live_bg_epg_item_focused)
                holder.tvProgramTitle.setTextColor(focusColor)
                holder.tvProgramTime.setTextColor(focusColor)
            } else {
                view.setBackgroundResource(R.drawable.live_bg_epg_item_normal)
                // Restore the colors set at bind time
                holder.tvProgramTitle.setTextColor(finalTitleColor)
                holder.tvProgramTime.setTextColor(finalTimeColor)
            }
        }

        // The position is read at click time. NO_POSITION skips the click, and with no callback
        // set, clicking does nothing.
        holder.itemView.setOnClickListener {
            val currentPos = holder.bindingAdapterPosition
            if (currentPos == RecyclerView.NO_POSITION) return@setOnClickListener
            onProgramClick?.invoke(programs[currentPos])
        }
    }

    override fun getItemCount(): Int = programs.size
}
