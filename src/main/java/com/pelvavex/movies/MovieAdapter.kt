/*
 * Binds a list of VOD stream models to poster cards in a RecyclerView built for D-pad navigation.
 * Each bind sets the title (with a star when the stream id is in favoriteIds), the rating, year
 * and order index, loads the poster through Glide with shared headers and options, and wires up
 * click and focus listeners. On focus, the item's position goes back to the hosting MoviesActivity
 * when there is one. updateData swaps in new movies and favourites by either a full refresh or a
 * DiffUtil pass, while updateFavoritesSilently changes favourites without notifying.
 */
package com.pelvavex.movies

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.pelvavex.R

import kotlin.math.abs

class MovieAdapter(
    private val context: Context,
    private var movies: List<VodStreamModel>,
    private val onMovieClick: (VodStreamModel) -> Unit
) : RecyclerView.Adapter<MovieAdapter.MovieViewHolder>() {

    /**
     * Stream ids of favourites, read at bind time, so a change only shows once a row is bound
     * again.
     */
    private var favoriteIds: Set<Int> = emptySet()

    /**
     * Headers sent with each remote poster request, built once and reused by every GlideUrl.
     */
    private val lazyHeaders: LazyHeaders = LazyHeaders.Builder()
        .addHeader("User-Agent", "TVPlusPro")
        .addHeader("Accept", "image/*")
        .build()

    // Created once and shared by every bind
    private val requestOptions: RequestOptions = RequestOptions()
        .transform(CenterCrop())
        .override(300, 450)

    class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_channel_name)
        val imgPoster: ImageView = itemView.findViewById(R.id.img_channel_logo)
        val tvRating: TextView = itemView.findViewById(R.id.tv_movie_rating)
        val tvYear: TextView = itemView.findViewById(R.id.tv_movie_year)
        // Declared nullable, and both of its uses are null-safe calls.
        val tvNumber: TextView? = itemView.findViewById(R.id.tv_channel_number)
    }

    override fun getItemCount(): Int = movies.size

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        val movie = movies[position]
        val activity = context as? MoviesActivity
        val isFavorite = favoriteIds.contains(movie.stream_id)
        // A null name falls back to a string resource. The star check keeps the prefix from
        // doubling, so a favourite already named "⭐ Film" stays as it is.
        val cleanName = movie.name?.trim() ?: context.getString(R.string.unknown_movie)

        val displayName = if (isFavorite && !cleanName.startsWith("⭐ ")) {
            "⭐ $cleanName"
        } else {
            cleanName
        }
        holder.tvName.text = displayName
        holder.tvRating.visibility = View.VISIBLE
        holder.tvYear.text = movie.year
        holder.tvRating.text = movie.rating

        // Set movie order index
        holder.tvNumber?.text = movie.orderIndex.toString()
        holder.tvNumber?.visibility = View.VISIBLE

        // Images are only touched while the hosting activity is alive
        if (activity == null || (!activity.isDestroyed && !activity.isFinishing)) {
            val iconUrl = movie.stream_icon
            if (!iconUrl.isNullOrEmpty()) {

                // Clean URL from spaces that may break network requests
                val cleanedUrl = iconUrl.trim().replace(" ", "%20")

                // Resource URIs are loaded through Uri.parse without headers. Anything else
                // becomes a GlideUrl with the shared headers, and protocol-relative URLs such as
                // //host/p.jpg get an http: scheme.
                if (cleanedUrl.startsWith("android.resource://")) {
                    Glide.with(context)
                        .load(Uri.parse(cleanedUrl))
                        .apply(requestOptions)
                        .placeholder(R.drawable.a_ic_tv)
                        .error(R.drawable.a_ic_tv)
                        .into(holder.imgPoster)
                } else {
                    val fullUrl = if (cleanedUrl.startsWith("//")) "http:$cleanedUrl" else cleanedUrl
                    val glideUrl = GlideUrl(fullUrl, lazyHeaders)
                    Glide.with(context)
                        .load(glideUrl)
                        .apply(requestOptions)
                        .placeholder(R.drawable.a_ic_tv)
                        .error(R.drawable.a_ic_tv)
                        .into(holder.imgPoster)
                }
            } else {
                // Clean previous image and show a default icon if no URL
                Glide.with(context).clear(holder.imgPoster)
                // Clearing first cancels any pending load on a recycled view, so an older poster
                // cannot land after the default icon is set.
                holder.imgPoster.setImageResource(R.drawable.a_ic_tv)
                holder.imgPoster.scaleType = ImageView.ScaleType.CENTER_CROP
            }
        }

        // Configuration required for D-pad user interaction
        holder.itemView.isFocusable = true
        holder.itemView.isClickable = true

        // Handle "Click" event (using OK button on remote)
        holder.itemView.setOnClickListener {
            onMovieClick(movie)
        }

        // Handle "Focus" event (visual navigation on TV)
        // (R.drawable.live_bg_item_focused and live_bg_item_selected)
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->

            if (hasFocus) {
                // The position is read when focus arrives rather than captured at bind, so it
                // reflects moves made since then; NO_POSITION during a removal skips the update.
                val bindingAdapterPosition = holder.bindingAdapterPosition
                if (bindingAdapterPosition != RecyclerView.NO_POSITION && bindingAdapterPosition >= 0 && activity != null) {
                    activity.setLastSelectedMovieIndex(bindingAdapterPosition)
                }
                view.setBackgroundResource(R.drawable.live_bg_item_focused)
            } else {
                view.setBackgroundResource(R.drawable.live_bg_item_selected)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.movies_item_movie, parent, false)
        return MovieViewHolder(view)
    }

    fun updateData(newMovies: List<VodStreamModel>, newFavorites: Set<Int>) {
        // A full notifyDataSetChanged runs whenever the sizes differ or the current list is empty,
        // so DiffUtil only runs for equal, non-empty sizes.
        if (movies.size != newMovies.size || movies.isEmpty() || abs(movies.size - newMovies.size) > 50) {
            movies = newMovies.toMutableList()
            favoriteIds = newFavorites
            notifyDataSetChanged()
        } else {
            // The callback reads the old movies and favoriteIds, so calculateDiff has to run
            // before those fields are replaced.
            val diffCallback = object : DiffUtil.Callback() {
                override fun getOldListSize() = movies.size
                override fun getNewListSize() = newMovies.size
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                    movies[oldItemPosition].stream_id == newMovies[newItemPosition].stream_id

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val oldMovie = movies[oldItemPosition]
                    val newMovie = newMovies[newItemPosition]
                    // Contents also count as changed when only the favourite flag moved, so
                    // toggling a favourite rebinds the row and updates its star.
                    return oldMovie == newMovie && favoriteIds.contains(oldMovie.stream_id) == newFavorites.contains(newMovie.stream_id)
                }
            }
            // Any exception from the diff falls back to replacing both fields and a full refresh.
            try {
                val result = DiffUtil.calculateDiff(diffCallback)
                movies = newMovies.toMutableList()
                favoriteIds = newFavorites
                result.dispatchUpdatesTo(this)
            } catch (_: Exception) {
                movies = newMovies.toMutableList()
                favoriteIds = newFavorites
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Does not notify the adapter, so visible rows keep their current star until they are bound
     * again.
     */
    fun updateFavoritesSilently(newFavorites: Set<Int>) {
        favoriteIds = newFavorites
    }
}
