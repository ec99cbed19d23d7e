package com.pelvavex.movies

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.ListOps
import unnamed.PrefsLists

internal class FavoriteMovieToggle(
    private val activity: MoviesActivity,
    private val movie: VodStreamModel
) {
    suspend fun toggle() {
        val currentList = activity.favorites
        // Favorites match by stream_id only, so another model with the same id counts as this
        // movie.
        val isFav = currentList.any { it.stream_id == movie.stream_id }
        // tempList is the same object as activity.favorites, so the add or remove below changes
        // the activity's own list in place.
        val tempList = currentList

        if (isFav) {
            ListOps.removeMatching(tempList) { isSameStream(movie, it) }
        } else {
            tempList.add(movie)
        }

        // Each playlist gets its own preference file, keyed by playlistUniqueId.
        PrefsLists.saveList(
            tempList,
            activity
                .getSharedPreferences(
                    "TVPLUSPRO_FAV_MOVIES_${activity.playlistUniqueId}",
                    Context.MODE_PRIVATE
                )
                .edit(),
            "FAV_MOVIES"
        )

        // The cached favorites count is the list size after the toggle.
        activity.categoryMovieCountsCache["FAV_MOVIES_ID"] =
            tempList.size
        activity.saveCachedCategoryCounts()

        val finalIsFav = isFav
        val favList = tempList
        val movieCopy = movie
        // The UI update must run on the main thread.
        withContext(Dispatchers.Main) {
            updateFavoritesUi(activity, finalIsFav, favList, movieCopy)
        }
    }

    companion object {
        private fun isSameStream(
            movie: VodStreamModel,
            it: VodStreamModel
        ): Boolean {
            return it.stream_id == movie.stream_id
        }
    }
}
