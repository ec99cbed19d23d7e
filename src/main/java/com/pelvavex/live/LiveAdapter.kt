/*
 * Binds live channels to rows showing a star-marked name, the channel's orderIndex and a logo
 * loaded through Glide. Favorite state, focus tracking and preview playback go through the context
 * when it is a LiveActivity. With any other context, no star is shown and focus is not recorded.
 * updateData replaces the list, using DiffUtil only when the size is unchanged and a full refresh
 * otherwise. A bind with the "UPDATE_FAVORITE" payload rewrites just the name.
 */
package com.pelvavex.live

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pelvavex.R
import androidx.recyclerview.widget.DiffUtil
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import kotlin.math.abs

/**
 * channels is only ever replaced as a whole, by updateData, and never edited in place here.
 */
class LiveAdapter(
    private val context: Context,
    private var channels: List<LiveChannel>,
    private val playlistUrl: String,
    private val onChannelClick: (LiveChannel) -> Unit
) : RecyclerView.Adapter<LiveAdapter.ChannelViewHolder>() {

    /**
     * Looks up the three views once per inflated row, so each bind reuses them without calling
     * findViewById again.
     */
    class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView
        val tvNumber: TextView
        val imgPoster: ImageView

        init {
            tvName = itemView.findViewById(R.id.tv_channel_name)
            tvNumber = itemView.findViewById(R.id.tv_channel_number)
            imgPoster = itemView.findViewById(R.id.img_channel_logo)
        }
    }

    /**
     * viewType is ignored: every row inflates the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val layoutId = R.layout.live_tem_channel
        val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val item = channels[position]
        val activity = context as? LiveActivity
        // The star comes from the activity's favorites cache, not from the item. The name is
        // cleaned first, so an item already stored as "⭐ News" is not shown with two stars.
        val isFav = activity?.isFavoriteChannelCached(item.stream_id) ?: false
        val cleanName = item.name.replace("⭐ ", "").trim()
        val displayNameWithStar = if (isFav) "⭐ $cleanName" else cleanName
        holder.tvName.text = displayNameWithStar

        // Puts the channel url on the row view as its tag.
        holder.itemView.tag = item.url

        // orderIndex kullanıyoruz
        holder.tvNumber.text = item.orderIndex.toString()

        // Loads a logo only when the context is not a LiveActivity or that activity is still
        // alive, since Glide refuses loads for a destroyed activity.
        if (activity == null || !activity.isDestroyed && !activity.isFinishing) {
            val posterUrl = item.stream_icon

            if (!posterUrl.isNullOrEmpty()) {
                val finalPosterUrl = posterUrl.trim().replace(" ", "%20")

                // Local resource URIs are loaded as a Uri without custom headers.
                if (finalPosterUrl.startsWith("android.resource://")) {
                    val fileUri = Uri.parse(finalPosterUrl)
                    Glide.with(context).load(fileUri)
                        .fitCenter()
                        .placeholder(R.drawable.a_ic_tv)
                        .error(R.drawable.a_ic_tv)
                        .into(holder.imgPoster)
                } else {
                    val absolutePosterUrl = if (finalPosterUrl.startsWith("//")) "http:$finalPosterUrl" else finalPosterUrl
                    item.stream_icon = absolutePosterUrl

                    val headers = LazyHeaders.Builder()
                        .addHeader("User-Agent", "TVPlusPro")
                        .addHeader("Accept", "image/*")
                        .build()
                    val glideUrl = GlideUrl(absolutePosterUrl, headers)
                    Glide.with(context).load(glideUrl)
                        .fitCenter()
                        .placeholder(R.drawable.a_ic_tv)
                        .error(R.drawable.a_ic_tv)
                        .into(holder.imgPoster)
                }
            } else {
                // Clearing cancels any pending load on this recycled view, so an earlier channel's
                // logo cannot land here. The default icon is then shown.
                Glide.with(context).clear(holder.imgPoster)
                holder.imgPoster.setImageResource(R.drawable.a_ic_tv)
                holder.imgPoster.scaleType = ImageView.ScaleType.FIT_CENTER
            }
        }
        holder.itemView.isFocusable = true
        holder.itemView.isClickable = true

        holder.itemView.setOnClickListener {
            onChannelClick(item)
        }
        // Focus rengi
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // The position is read when focus arrives rather than captured at bind time, so it
                // reflects moves made since the bind.
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION && pos >= 0) {
                    activity?.lastSelectedChannelIndex = pos
                }
                // A channel that keeps the focus plays in the preview (debounced there).
                activity?.debouncePlayPreview(item)

                v.setBackgroundResource(R.drawable.live_bg_golden_rounded_focus)
            } else {
                v.setBackgroundResource(R.drawable.live_bg_item_selected)
            }
        }

    }

    fun updateData(newChannels: List<LiveChannel>) {
        val oldSize = this.channels.size
        val newSize = newChannels.size

        // Any size change, or an empty old list, takes the full refresh. The diff therefore runs
        // only when the old and new lists are the same size.
        if (oldSize != newSize || oldSize == 0 || abs(oldSize - newSize) > 50) {
            this.channels = newChannels.toList()
            notifyDataSetChanged()
            return
        }

        // The callback reads channels while it still holds the old list, which is why the list is
        // swapped only after calculateDiff.
        val callback = object : DiffUtil.Callback() {
            override fun getOldListSize() = channels.size
            override fun getNewListSize() = newChannels.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return channels[oldItemPosition].stream_id == newChannels[newItemPosition].stream_id
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // LiveChannel is compared with ==, so a changed orderIndex or a renamed channel
                // counts as a content change and the row is rebound.
                return channels[oldItemPosition] == newChannels[newItemPosition]
            }
        }

        // The order matters: the diff is computed against the old list, then the list is swapped,
        // and only then are updates dispatched, because dispatching triggers binds that must read
        // the new list.
        try {
            val diffResult = DiffUtil.calculateDiff(callback)
            this.channels = newChannels.toList()
            diffResult.dispatchUpdatesTo(this)
        } catch (e: Exception) {
            this.channels = newChannels.toList()
            notifyDataSetChanged()
        }
    }

    /**
     * Only the first payload is checked. "UPDATE_FAVORITE" refreshes the name text alone, so the
     * logo is not reloaded. Any other case falls through to super, which performs the full bind.
     */
    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty()) {
            if (payloads[0] == "UPDATE_FAVORITE") {
                val item = channels[position]
                val activity = context as? LiveActivity
                val isFav = activity?.isFavoriteChannelCached(item.stream_id) ?: false

                val cleanName = item.name.replace("⭐ ", "").trim()
                val displayNameWithStar = if (isFav) "⭐ $cleanName" else cleanName

                holder.tvName.text = displayNameWithStar
                return
            }
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun getItemCount(): Int = channels.size
}
