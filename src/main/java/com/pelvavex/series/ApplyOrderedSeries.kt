/*
 * Replaces the displayed series with an ordered list, mirrors it into the category cache and
 * redraws the grid.
 */
package com.pelvavex.series

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun applyOrderedSeries(
    activity: SeriesActivity,
    scope: CoroutineScope,
    categoryId: String,
    ordered: List<SeriesItem>
) {
    // Stops when the coroutine was cancelled, the activity is closing, or another category was
    // selected meanwhile.
    if (!scope.isActive || activity.isDestroyed || activity.isFinishing || activity.currentCategoryId != categoryId) {
        return
    }

    // Ordered list مع بقاء التسلسل
    activity.currentDisplayedSeries = ordered.toMutableList()

    // نسخة Cache من القائمة المعروضة
    activity.currentCategorySeriesCache =
        activity.currentDisplayedSeries.toMutableList()

    // تحديث الواجهة
    activity.updateSeriesGrid(activity.currentDisplayedSeries)
}
