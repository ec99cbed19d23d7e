/*
 * Shows an ordered series list for the current category, skipping stale results, then saves
 * displayed and cached copies and redraws the grid.
 */
package com.pelvavex.series

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun applyCategoryOrderedSeries(
    activity: SeriesActivity,
    scope: CoroutineScope,
    categoryId: String,
    ordered: List<SeriesItem>
) {
    // Drops the results if the user has since switched to another category.
    if (!scope.isActive || activity.isDestroyed || activity.isFinishing || activity.currentCategoryId != categoryId) {
        return
    }

    activity.currentDisplayedSeries = ordered.toMutableList()

    activity.currentCategorySeriesCache =
        activity.currentDisplayedSeries.toMutableList()

    activity.updateSeriesGrid(activity.currentDisplayedSeries)
}
