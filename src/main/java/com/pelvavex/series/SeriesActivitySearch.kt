package com.pelvavex.series

internal fun SeriesActivity.applySearchQuery(query: String) {
    // An empty query restores the current category instead of searching globally.
    if (query.length == 0) {
        currentDisplayedSeries = ArrayList<SeriesItem>(currentCategorySeriesCache.toList())
        updateSeriesGrid(currentDisplayedSeries)
    } else {
        searchAllSeriesGlobally(query)
    }
}
