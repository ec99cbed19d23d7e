package com.pelvavex.series

import unnamed.CollectionUtils

internal fun SeriesActivity.applySearchQuery(query: String) {
    // An empty query restores the current category instead of searching globally.
    if (query.length == 0) {
        currentDisplayedSeries = ArrayList<Series>(CollectionUtils.toList(currentCategorySeriesCache))
        updateSeriesGrid(currentDisplayedSeries)
    } else {
        searchAllSeriesGlobally(query)
    }
}
