/*
 * An empty query shows a fresh copy of the current category's cached movies, while any other text
 * searches all movies.
 */
package com.pelvavex.movies

import java.util.ArrayList

fun MoviesActivity.applyQuery(query: String) {
    if (query.isEmpty()) {
        currentDisplayedMovies = ArrayList(currentCategoryMoviesCache.toList())
        updateMovieGrid(currentDisplayedMovies)
    } else {
        searchAllMoviesGlobally(query)
    }
}
