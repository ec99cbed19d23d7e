/*
 * Shows a list of episodes as RecyclerView rows on a screen driven by a remote's D-pad. Each row
 * shows the episode's trimmed title, or a fallback string, plus a number counted from 1 and the
 * shared series cover loaded with Glide. Focus changes switch the title colour and play-icon tint
 * between white and goldColor, and swap the row background. A click, or the center or Enter key,
 * passes the row's current adapter position to onEpisodeClicked. The start-side key on a row-start
 * item moves focus to the season list of the hosting SeriesDetailsActivity.
 */
package com.pelvavex.series

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pelvavex.R
import com.pelvavex.settings.EpisodeItem

import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders

class EpisodeAdapter(
    private val context: Context,
    private val episodes: List<EpisodeItem>,
    private val seriesCoverUrl: String,
    private val onEpisodeClicked: (Int) -> Unit
) : RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder>() {

    /**
     * Colour used for the title and play icon while a row has focus.
     */
    private val goldColor = Color.parseColor("#FFD700")
    private val defaultTextColor = Color.WHITE

    /**
     * Each view is looked up as nullable, so a layout without one of these ids just skips that
     * part of binding.
     */
    class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView? = itemView.findViewById(R.id.tv_episode_name)
        val tvNumber: TextView? = itemView.findViewById(R.id.tv_episode_number)
        val imgThumbnail: ImageView? = itemView.findViewById(R.id.img_episode_thumbnail)
        val imgPlay: ImageView? = itemView.findViewById(R.id.img_play_icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.series_item_episode, parent, false)
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        val episode = episodes[position]
        // A blank or whitespace-only title falls back to the unknown-value string.
        val displayName = episode.title.trim().takeIf { it.isNotEmpty() } ?: context.getString(R.string.unknown_value)
        // The number comes from the list index, not from the episode, so position 0 shows "1".
        val displayNumber = (position + 1).toString()

        holder.tvName?.text = displayName
        holder.tvNumber?.text = displayNumber

        holder.imgThumbnail?.let { imageView ->
            val cleanUrl = seriesCoverUrl.trim().replace(" ", "%20")
            if (cleanUrl.isNotEmpty()) {
                // Local resource URIs are loaded as a Uri without the HTTP headers below.
                if (cleanUrl.startsWith("android.resource://")) {
                    Glide.with(context)
                        .load(Uri.parse(cleanUrl))
                        .placeholder(R.drawable.a_ic_tv)
                        .error(R.drawable.a_ic_tv)
                        .into(imageView)
                } else {
                    val urlWithScheme = if (cleanUrl.startsWith("//")) "http:$cleanUrl" else cleanUrl
                    val glideUrl = GlideUrl(
                        urlWithScheme,
                        LazyHeaders.Builder().apply {
                            addHeader("User-Agent", "TVPlusPro")
                            addHeader("Accept", "image/*")
                        }.build()
                    )
                    Glide.with(context)
                        .load(glideUrl)
                        .placeholder(R.drawable.a_ic_tv)
                        .error(R.drawable.a_ic_tv)
                        .into(imageView)
                }
            } else {
                imageView.setImageResource(R.drawable.a_ic_tv)
            }
        }

        holder.itemView.apply {
            isFocusable = true
            isClickable = true
            isFocusableInTouchMode = false
            
            // Colours and background are reset on every bind because a recycled row may last have
            // been shown in its focused state.
            holder.tvName?.setTextColor(defaultTextColor)
            holder.imgPlay?.setColorFilter(defaultTextColor)
            setBackgroundResource(R.drawable.live_bg_item_selected)

            setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    holder.tvName?.setTextColor(goldColor)
                    holder.imgPlay?.setColorFilter(goldColor)
                    v.setBackgroundResource(R.drawable.live_bg_item_focused)
                } else {
                    holder.tvName?.setTextColor(defaultTextColor)
                    holder.imgPlay?.setColorFilter(defaultTextColor)
                    v.setBackgroundResource(R.drawable.live_bg_item_selected)
                }
            }

            setOnClickListener {
                // The position is read at click time, not taken from the bind-time value, so the
                // index stays correct after the list changes.
                val pos = holder.getBindingAdapterPosition()
                if (pos != RecyclerView.NO_POSITION) {
                    onEpisodeClicked(pos)
                }
            }

            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // In right-to-left layouts the start side is on the right, so DPAD_RIGHT plays
                    // the part of "left" here.
                    val leftKeyCode = if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                        KeyEvent.KEYCODE_DPAD_RIGHT
                    } else {
                        KeyEvent.KEYCODE_DPAD_LEFT
                    }

                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            // Routes through the click listener above, so D-pad and touch
                            // selection report the same position.
                            performClick()
                            true
                        }
                        leftKeyCode -> {
                            // Uses the position captured at bind time, so items 0, 4, 8 and so on
                            // count as row starts. For item 5 this returns false, and normal focus
                            // search handles the key.
                            val isFirstInRow = position % 4 == 0
                            if (isFirstInRow) {
                                // If the context is not that activity, focus does not move, but
                                // the key is still consumed.
                                val activity = context as? SeriesDetailsActivity
                                activity?.listSeasons?.requestFocus()
                                true
                            } else {
                                false
                            }
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }
        }
    }

    override fun getItemCount(): Int = episodes.size
}
