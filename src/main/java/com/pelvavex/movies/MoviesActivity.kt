package com.pelvavex.movies

import android.widget.Toast
import com.pelvavex.R
import com.pelvavex.settings.M3UParser
import com.pelvavex.settings.PlaylistItemTemp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ActivityScopes
import kotlin.coroutines.coroutineContext

private suspend fun MoviesActivity.showOrderedMovies(categoryId: String, ordered: List<VodStreamModel>) {
    withContext(Dispatchers.Main) {
        // The category may have changed while the list was being processed off the main thread, so
        // stale results are dropped here rather than shown.
        if(coroutineContext.isActive && !isDestroyed && !isFinishing && currentCategoryId == categoryId) {
            currentDisplayedMovies = ordered.toMutableList()
            // The cache gets its own copy, so later changes to the displayed list leave it
            // untouched.
            currentCategoryMoviesCache = ArrayList(currentDisplayedMovies.toList())
            updateMovieGrid(currentDisplayedMovies)
        }
    }
}

/**
 * No category check here: the grid is always cleared and the toast shown.
 */
private suspend fun MoviesActivity.showNoMovies() {
    withContext(Dispatchers.Main) {
        currentDisplayedMovies = mutableListOf()
        updateMovieGrid(currentDisplayedMovies)
        Toast.makeText(this@showNoMovies, getString(R.string.toast_no_movies), Toast.LENGTH_SHORT).show()
    }
}

private suspend fun MoviesActivity.loadFallbackStreams(categoryId: String, fallbackStreams: List<PlaylistItemTemp>?, cleanId: String) {
    if(!coroutineContext.isActive || isDestroyed || isFinishing || currentCategoryId != categoryId) return
    if(fallbackStreams != null && fallbackStreams.isNotEmpty()) {
        // The id is the URL's hash, so entries sharing a URL get the same id.
        val movies = fallbackStreams.map { temp ->
            VodStreamModel(
                temp.url.hashCode(),
                temp.name,
                temp.logo,
                "video",
                cleanId,
                temp.url,
                0,
                temp.rating,
                temp.year
            )
        }
        val processed = filterHiddenMoviesAndRename(movies)
        // Ordering runs after filtering, so hidden movies never reach the ordering step.
        val ordered = applyMovieCustomOrder(cleanId, processed.toMutableList())
        showOrderedMovies(categoryId, ordered)
    } else {
        showNoMovies()
    }
}

private fun MoviesActivity.fetchMoviesForCategory(
    categoryId: String,
    streams: List<PlaylistItemTemp>?,
    cleanId: String,
    savedPlaylistUrl: String,
    fetchAction: String
) {
    ActivityScopes.lifecycleScopeOf(this).launch {
        if(!coroutineContext.isActive || isDestroyed || isFinishing || currentCategoryId != categoryId) return@launch
        if(streams != null && streams.isNotEmpty()) {
            val movies = streams.map { temp ->
                VodStreamModel(
                    temp.url.hashCode(),
                    temp.name,
                    temp.logo,
                    "video",
                    cleanId,
                    temp.url,
                    0,
                    temp.rating,
                    temp.year
                )
            }
            val processed = filterHiddenMoviesAndRename(movies)
            val ordered = applyMovieCustomOrder(cleanId, processed.toMutableList())

            withContext(Dispatchers.Main) {
                // Repeats the earlier check because filtering and ordering ran after it, so a
                // category switch in between must not overwrite the grid.
                if(!coroutineContext.isActive || isDestroyed || isFinishing || currentCategoryId != categoryId) return@withContext
                currentDisplayedMovies = ordered.toMutableList()
                currentCategoryMoviesCache = ArrayList(currentDisplayedMovies.toList())
                updateMovieGrid(currentDisplayedMovies)
            }
        } else if(cleanId == "ALL_MOVIES_ID") {
            // Fetch category "0" from the playlist and show its streams instead
            M3UParser.fetchStreamsForCategory(
                this@fetchMoviesForCategory,
                savedPlaylistUrl,
                "0",
                fetchAction
            ) { fallbackStreams ->
                ActivityScopes.lifecycleScopeOf(this@fetchMoviesForCategory).launch(Dispatchers.IO) {
                    // The playlist result arrives later in a callback, so the category and
                    // lifecycle are checked again inside.
                    loadFallbackStreams(categoryId, fallbackStreams, cleanId)
                }
            }
        } else {
            showNoMovies()
        }
    }
}
