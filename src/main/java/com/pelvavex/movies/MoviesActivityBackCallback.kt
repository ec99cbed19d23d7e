/*
 * Handles the back key on the movies screen in three steps. First, if the search box has text, it
 * clears the box, rebuilds the grid from a fresh copy of the category cache and returns focus to
 * the grid. Second, if focus is outside the grid, the grid's direct children and the search box,
 * the callback turns itself off and re-sends back so that later handlers run. Otherwise, focus
 * moves to the selected category row, and the list scrolls and retries after layout when that row
 * has no view yet.
 */
package com.pelvavex.movies

import androidx.activity.OnBackPressedCallback
import java.util.ArrayList

class MoviesActivityBackCallback(
    private val activity: MoviesActivity
) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        if (activity.etSearch.text.isNotEmpty()) {
            activity.etSearch.text.clear()
            activity.currentDisplayedMovies =
                ArrayList(activity.currentCategoryMoviesCache.toList())
            activity.updateMovieGrid(activity.currentDisplayedMovies)
            activity.etSearch.clearFocus()
            activity.gridMovies.requestFocus()
            return
        }

        val focused = activity.currentFocus
        if (focused != activity.gridMovies &&
            focused?.parent != activity.gridMovies &&
            focused != activity.etSearch
        ) {
            // Turning the callback off before re-sending back keeps this handler from catching the
            // same press again; nothing here turns it back on.
            isEnabled = false
            activity.onBackPressedDispatcher.onBackPressed()
            return
        }

        // categoryAdapter is lateinit and may not be set yet
        var currentCatIndex = try {
            activity.categoryAdapter.selectedPosition
        } catch (e: UninitializedPropertyAccessException) {
            0
        }
        // A negative selected position falls back to row 0.
        if (currentCatIndex < 0) currentCatIndex = 0

        activity.etSearch.clearFocus()
        val layoutManager = activity.listCategories.layoutManager
        var targetView = layoutManager?.findViewByPosition(currentCatIndex)
        if (targetView != null) {
            targetView.requestFocus()
        } else {
            activity.listCategories.scrollToPosition(currentCatIndex)
            // The post runs the lookup after the scroll has had a chance to lay out the row.
            activity.listCategories.post {
                focusSelectedCategory(activity, currentCatIndex)
            }
        }
    }

    private companion object {
        fun focusSelectedCategory(
            activity: MoviesActivity,
            position: Int
        ) {
            val targetView = activity.listCategories.layoutManager?.findViewByPosition(position)
            if (targetView != null) {
                targetView.requestFocus()
            } else {
                // If the row still has no view, focus goes to the list itself.
                activity.listCategories.requestFocus()
            }
        }
    }
}
