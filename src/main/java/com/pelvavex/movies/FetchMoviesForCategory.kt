/*
 * Loads the movie list for a selected category, either from local data or from the playlist
 * server. Favorites and custom groups are read from the activity, starred, reordered and pushed to
 * the UI on the main thread. Every other category goes through M3UParser, and its result is handed
 * to the activity on an IO coroutine. In that case the function returns before the streams are
 * loaded.
 */
package com.pelvavex.movies

import androidx.lifecycle.lifecycleScope
import com.pelvavex.settings.M3UParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun fetchMoviesForCategory(categoryId: String, activity: MoviesActivity, cleanId: String, savedPlaylistUrl: String) {
    val isCustomGroup = categoryId.startsWith("CUSTOM_")

    if (isCustomGroup || categoryId == "FAV_MOVIES_ID") {
        // If the user has already switched category, the local list is dropped and nothing is
        // shown.
        if (activity.currentCategoryId == categoryId) {
            val items = if (categoryId == "FAV_MOVIES_ID") {
                // Every "⭐ " in the name is removed before one is prefixed, so "⭐ Heat" stays "⭐
                // Heat". A null name becomes "⭐ ".
                activity.getFavorites().map { it.copy(name = "⭐ ${it.name?.replace("⭐ ", "") ?: ""}") }
            } else {
                activity.getCustomGroupMovies(categoryId).map { it.copy(name = "⭐ ${it.name?.replace("⭐ ", "") ?: ""}") }
            }
            val orderedItems = activity.applyMovieCustomOrder(categoryId, ArrayList(items))
            withContext(Dispatchers.Main) {
                updateMoviesForCategory(activity, categoryId, orderedItems)
            }
        }
    } else {
        // The all-movies entry is sent as an empty category id, and every other id is passed
        // through as is.
        val actionCatId = if (cleanId == "ALL_MOVIES_ID") "" else cleanId
        M3UParser.fetchStreamsForCategory(activity, savedPlaylistUrl, actionCatId, "get_vod_streams") { res ->
            activity.lifecycleScope.launch(Dispatchers.IO) {
                activity.loadCategoryStreams(categoryId, res, cleanId, savedPlaylistUrl, "get_vod_streams")
            }
        }
    }
}
