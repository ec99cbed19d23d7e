package com.pelvavex.movies

import java.util.ArrayList
import unnamed.ii

fun MoviesActivity.applyQuery(query: String) {
    // An empty query restores the cached category list rather than searching all movies.
    if (query.isEmpty()) {
        currentDisplayedMovies = ArrayList(ii.G0(currentCategoryMoviesCache))
        updateMovieGrid(currentDisplayedMovies)
    } else {
        searchAllMoviesGlobally(query)
    }
}
