/*
 * Replaces the series currently shown with a filtered list and redraws the grid, unless the scope
 * is cancelled or the activity is finishing or destroyed.
 */
package com.pelvavex.series

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun applySearchFilterResult(
    scope: CoroutineScope,
    activity: SeriesActivity,
    newFilteredList: MutableList<SeriesItem>,
) {
    if (!scope.isActive ||
        activity.isDestroyed ||
        activity.isFinishing
    ) {
        return
    }

    activity.currentDisplayedSeries = newFilteredList
    activity.updateSeriesGrid(activity.currentDisplayedSeries)
}
