/*
 * Shows each SeriesItem as a tile in the movie item layout, with its name, its order index and a
 * cover loaded by Glide, falling back to the series icon. A click passes the bound item to the
 * callback given at construction, and focus swaps the tile background between the focused and
 * selected drawables. updateData replaces the list and redraws every row.
 */
package com.pelvavex.series

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.pelvavex.R

/** The series grid: a D-pad focusable tile with cover, name and place for each series. */
class SeriesAdapter(
    private val context: Context,
    private var series: List<SeriesItem>,
    private val onSeriesClick: (SeriesItem) -> Unit
) : RecyclerView.Adapter<SeriesAdapter.SeriesViewHolder>() {

    class SeriesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_channel_name)
        val imgCover: ImageView = itemView.findViewById(R.id.img_channel_logo)
        /**
         * This is nullable, so a layout without this id just leaves the order index unshown
         * through the safe call when binding.
         */
        val tvNumber: TextView? = itemView.findViewById(R.id.tv_channel_number)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeriesViewHolder =
        SeriesViewHolder(LayoutInflater.from(context).inflate(R.layout.movies_item_movie, parent, false))

    override fun getItemCount(): Int = series.size

    override fun onBindViewHolder(holder: SeriesViewHolder, position: Int) {
        val item = series[position]
        holder.tvName.text = item.name
        holder.tvNumber?.text = item.orderIndex.toString()
        // Trims the cover and encodes its spaces, so " a b.jpg " becomes "a%20b.jpg". A cover of
        // only spaces ends up empty and takes the fallback branch.
        val cover = item.cover?.trim()?.replace(" ", "%20")
        if (cover.isNullOrEmpty()) {
            // Clearing cancels any load still pending from a recycled holder, so it cannot later
            // overwrite the fallback icon.
            Glide.with(context).clear(holder.imgCover)
            holder.imgCover.setImageResource(R.drawable.a_ic_series)
        } else {
            val url = if (cover.startsWith("//")) "http:$cover" else cover
            val headers = LazyHeaders.Builder().addHeader("User-Agent", "TVPlusPro").addHeader("Accept", "image/*").build()
            Glide.with(context).load(GlideUrl(url, headers)).transform(CenterCrop())
                .placeholder(R.drawable.a_ic_series).error(R.drawable.a_ic_series).into(holder.imgCover)
        }
        holder.itemView.isFocusable = true
        holder.itemView.isClickable = true
        holder.itemView.setOnClickListener { onSeriesClick(item) }
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_item_focused else R.drawable.live_bg_item_selected)
        }
    }

    fun updateData(newSeries: List<SeriesItem>) {
        // Copies the list, so later changes to the caller's list do not reach the adapter without
        // a notify.
        series = newSeries.toList()
        notifyDataSetChanged()
    }
}
