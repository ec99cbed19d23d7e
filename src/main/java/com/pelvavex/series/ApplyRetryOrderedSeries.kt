/*
 * Shows an ordered series list if it is still relevant, storing a separate copy as the category
 * cache before redrawing.
 */
package com.pelvavex.series

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun applyRetryOrderedSeries(
    activity: SeriesActivity,
    scope: CoroutineScope,
    categoryId: String,
    ordered: List<SeriesItem>
) {
    if (!scope.isActive || activity.isDestroyed || activity.isFinishing || activity.currentCategoryId != categoryId) {
        return
    }

    activity.currentDisplayedSeries = ordered.toMutableList()
    // Copying again keeps the cache independent of later changes to the displayed list.
    activity.currentCategorySeriesCache = activity.currentDisplayedSeries.toMutableList()
    activity.updateSeriesGrid(activity.currentDisplayedSeries)
}
