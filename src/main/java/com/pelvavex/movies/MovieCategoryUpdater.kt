/*
 * Applies an ordered movie list to the activity. It stores the list as the displayed list and as a
 * separate cache copy, then refreshes the grid.
 */
package com.pelvavex.movies

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

fun CoroutineScope.updateMoviesForCategory(
    activity: MoviesActivity,
    categoryId: String,
    ordered: List<VodStreamModel>
) {
    // Drops stale results if the user has switched category since this ordering was requested.
    if (!isActive || activity.isDestroyed || activity.isFinishing || activity.currentCategoryId != categoryId) return
    activity.currentDisplayedMovies = ordered.toMutableList()
    activity.currentCategoryMoviesCache = ArrayList(activity.currentDisplayedMovies.toList())
    activity.updateMovieGrid(activity.currentDisplayedMovies)
}
