/*
 * Flips a movie's favorite state for the current playlist: it removes every entry sharing the
 * movie's stream_id or appends the movie, saves the list as JSON, refreshes the cached favorites
 * count, then calls back on the main thread.
 */
package com.pelvavex.movies

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FavoriteMovieToggle(
    private val activity: MoviesActivity,
    private val movie: VodStreamModel
) {
    suspend fun toggle() {
        val currentList = activity.getFavorites()
        // Taken before the list changes, so the callback gets the state from before this toggle.
        val isFav = currentList.any { it.stream_id == movie.stream_id }
        // getFavorites() reads a fresh list from the prefs; it is saved back below.
        if (isFav) {
            // Removes all entries with this stream_id, so duplicates go too; the movie is only
            // added when no entry matches.
            currentList.removeAll { isSameStream(movie, it) }
        } else {
            currentList.add(movie)
        }

        activity
            .getSharedPreferences(
                "TVPLUSPRO_FAV_MOVIES_${activity.playlistUniqueId}",
                Context.MODE_PRIVATE
            )
            .edit().putString("FAV_MOVIES", Gson().toJson(currentList)).apply()

        activity.categoryMovieCountsCache["FAV_MOVIES_ID"] =
            currentList.size
        activity.saveCachedCategoryCounts()

        withContext(Dispatchers.Main) {
            activity.onFavoriteToggled(isFav, currentList, movie)
        }
    }

    companion object {
        private fun isSameStream(
            movie: VodStreamModel,
            other: VodStreamModel
        ): Boolean {
            return other.stream_id == movie.stream_id
        }
    }
}
