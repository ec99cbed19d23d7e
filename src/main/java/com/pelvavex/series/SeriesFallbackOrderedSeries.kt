/*
 * Shows fallback series built from streams, provided the scope, activity and selected category are
 * still current.
 */
package com.pelvavex.series

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun applyFallbackOrderedSeries(
    activity: SeriesActivity,
    scope: CoroutineScope,
    categoryId: String,
    orderedFallback: List<SeriesItem>
) {
    // The category check discards fallback results that arrive after the user picked a different
    // category.
    if (!scope.isActive || activity.isDestroyed || activity.isFinishing || activity.currentCategoryId != categoryId) {
        return
    }

    // 1) عرض مباشر
    activity.currentDisplayedSeries = orderedFallback.toMutableList()

    // 2) نسخة Cache من القائمة المعروضة
    activity.currentCategorySeriesCache =
        activity.currentDisplayedSeries.toMutableList()

    // 3) تحديث الواجهة
    activity.updateSeriesGrid(activity.currentDisplayedSeries)
}
