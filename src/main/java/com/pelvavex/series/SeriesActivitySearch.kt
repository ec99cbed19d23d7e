/*
 * Restores the cached category list when the query is empty; otherwise searches all series
 * globally.
 */
package com.pelvavex.series

internal fun SeriesActivity.applySearchQuery(query: String) {
    if (query.length == 0) {
        currentDisplayedSeries = ArrayList(currentCategorySeriesCache)
        updateSeriesGrid(currentDisplayedSeries)
    } else {
        searchAllSeriesGlobally(query)
    }
}
