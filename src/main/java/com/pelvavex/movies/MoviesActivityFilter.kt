/*
 * Shows a filter result only while the scope is active and the activity is neither finishing nor
 * destroyed.
 */
package com.pelvavex.movies

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

fun MoviesActivity.applyFilteredMovies(
    scope: CoroutineScope,
    newFilteredList: MutableList<VodStreamModel>
) {
    if (scope.isActive && !isDestroyed && !isFinishing) {
        currentDisplayedMovies = newFilteredList
        updateMovieGrid(currentDisplayedMovies)
    }
}
