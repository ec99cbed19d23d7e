/*
 * Turns playlist items into movie models, stores them with hidden movies filtered out and renamed
 * as the global cache, then runs the search filter with the query. A null or empty playlist clears
 * the grid on the main thread and skips the search.
 */
package com.pelvavex.movies

import com.pelvavex.settings.PlaylistItemTemp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MoviesActivity.loadGlobalMoviesAndSearch(playlistItems: List<PlaylistItemTemp>?, query: String) {
        if (playlistItems.isNullOrEmpty()) {
            withContext(Dispatchers.Main) { currentDisplayedMovies = arrayListOf(); updateMovieGrid(currentDisplayedMovies) }
            return
        }

        // stream_id is the URL's hash, so items with the same URL share an ID. Category is blank
        // and num is 0.
        val allMovies = playlistItems.map { item ->
            VodStreamModel(
                stream_id = item.url.hashCode(),
                name = item.name,
                stream_icon = item.logo,
                stream_type = "video",
                category_id = "",
                url = item.url,
                num = 0,
                rating = item.rating,
                year = item.year
            )
        }

        // Build the global RAM cache with hidden movies filtered out.
        globalMoviesRamCache = filterHiddenMoviesAndRename(allMovies)
        performSearchFilter(query)
}
