/*
 * Updates the shown movie list after a favourite toggle, using wasFavorite to pick the direction
 * and favMovies to find the favourite block at the top. It shows a toast, then takes one of three
 * paths. Each path that changes the list renumbers it and redraws the grid. The last path also
 * saves the new order. Finally the favourites category row is redrawn.
 */
package com.pelvavex.movies

import android.widget.Toast
import com.pelvavex.R

internal fun MoviesActivity.onFavoriteToggled(wasFavorite: Boolean, favMovies: List<VodStreamModel>, movie: VodStreamModel) {
        if (isDestroyed || isFinishing) return
        Toast.makeText(this, if (wasFavorite) getString(R.string.toast_removed_favorite) else getString(R.string.toast_added_favorite), Toast.LENGTH_SHORT).show()
        val isFavRelatedView = isViewingFavorites || currentCategoryId == "FAV_MOVIES_ID"
        // In favourite views the movie simply leaves the list; a search result only shows its new
        // star (the open category's list and order stay); elsewhere it stays and is renamed and moved.
        if (isFavRelatedView) {
            // When the movie isn't shown, neither the list nor the cache changes.
            val localIndex = currentDisplayedMovies.indexOfFirst { it.stream_id == movie.stream_id }
            if (localIndex != -1) {
                currentDisplayedMovies.removeAt(localIndex)
                currentCategoryMoviesCache.removeAll { it.stream_id == movie.stream_id }
                // Renumbers from 1 so the shown numbers stay contiguous, e.g. removing the 2nd of
                // four leaves 1, 2, 3.
                currentDisplayedMovies.forEachIndexed { i, shownMovie -> currentDisplayedMovies[i] = shownMovie.copy(num = i + 1) }
                updateMovieGrid(currentDisplayedMovies)
            }
        } else if (etSearch.text.isNotEmpty()) {
            // Only the grid is redrawn here, with no reorder and nothing saved.
            updateMovieGrid(currentDisplayedMovies)
        } else {
            val localIndex = currentDisplayedMovies.indexOfFirst { it.stream_id == movie.stream_id }
            if (localIndex != -1) {
                val targetMovie = currentDisplayedMovies[localIndex]

                // Strips any existing star before adding one, so repeated toggles never stack
                // markers.
                val cleanName = targetMovie.name?.replace("\u2B50 ", "")?.trim() ?: ""
                val newName = if (!wasFavorite) "\u2B50 " + cleanName else cleanName
                val updatedLocalMovie = targetMovie.copy(name = newName)

                currentDisplayedMovies.removeAt(localIndex)
                currentCategoryMoviesCache.removeAll { it.stream_id == movie.stream_id }
                val currentFavIds = favMovies.map { it.stream_id }.toSet()
                if (!wasFavorite) {
                    // Counts the unbroken run of favourites at the top and stops at the first
                    // non-favourite, e.g. [fav, fav, other, fav] gives 2, so the new favourite
                    // lands third.
                    var insertIndex = 0
                    for (i in currentDisplayedMovies.indices) {
                        if (currentFavIds.contains(currentDisplayedMovies[i].stream_id)) insertIndex++ else break
                    }
                    currentDisplayedMovies.add(insertIndex, updatedLocalMovie)
                    currentCategoryMoviesCache.add(insertIndex, updatedLocalMovie)
                } else {
                    // A removed favourite goes back to its old position; only its name loses the
                    // star.
                    currentDisplayedMovies.add(localIndex, updatedLocalMovie)
                    currentCategoryMoviesCache.add(localIndex, updatedLocalMovie)
                }

                currentDisplayedMovies.forEachIndexed { i, shownMovie -> currentDisplayedMovies[i] = shownMovie.copy(num = i + 1) }
                updateMovieGrid(currentDisplayedMovies)
                // Custom group IDs save through the group store, and every other category saves
                // its custom order.
                if (currentCategoryId.startsWith("CUSTOM_")) {
                    saveCustomGroupMovies(currentCategoryId, currentDisplayedMovies)
                } else {
                    saveMovieCustomOrder(currentCategoryId, currentDisplayedMovies)
                }
            }
        }
        // Refreshes the favourites category row, if present, so it can show the change.
        if (isCategoryAdapterInitialized()) {
            val favIndex = categoriesList.indexOfFirst { it.category_id == "FAV_MOVIES_ID" }
            if (favIndex != -1) categoryAdapter.notifyItemChanged(favIndex)
        }
}
