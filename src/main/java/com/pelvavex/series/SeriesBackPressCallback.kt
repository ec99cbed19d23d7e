/*
 * Handles back presses in stages: clear any search text first, then move focus from the grid or
 * search box to the selected category, otherwise let the press through.
 */
package com.pelvavex.series

import androidx.activity.OnBackPressedCallback
import kotlin.jvm.internal.Ref

class SeriesBackPressCallback(
    private val activity: SeriesActivity
) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        val textLength = activity.etSearch.text.length
        // Clearing the search wins; the press is consumed and nothing else runs.
        if (textLength > 0) {
            activity.etSearch.text.clear()
            activity.currentDisplayedSeries = ArrayList(activity.currentCategorySeriesCache)
            activity.updateSeriesGrid(activity.currentDisplayedSeries)
            activity.etSearch.clearFocus()
            activity.gridSeries.requestFocus()
            return
        }

        val currentFocus = activity.currentFocus
        if (currentFocus == activity.gridSeries || currentFocus?.parent == activity.gridSeries ||
            currentFocus == activity.etSearch
        ) {
            // Move focus back to the selected category instead of leaving
            val positionRef = Ref.IntRef().apply {
                element = activity.categoryAdapter?.selectedPosition ?: 0
                // A negative selected position falls back to the first category.
                if (element < 0) element = 0
            }
            activity.etSearch.clearFocus()
            // If that row isn't laid out, scroll to it and retry after posting, focusing the list
            // itself as a last resort.
            activity.listCategories.layoutManager?.findViewByPosition(positionRef.element)?.requestFocus() ?: run {
                activity.listCategories.scrollToPosition(positionRef.element)
                activity.listCategories.post {
                    activity.listCategories.layoutManager?.findViewByPosition(positionRef.element)?.requestFocus() ?: activity.listCategories.requestFocus()
                }
            }
        } else {
            // Disabling itself before re-dispatching hands the press to other handlers instead of
            // looping back here.
            isEnabled = false
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }
}
