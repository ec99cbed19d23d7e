/*
 * Turns search-result streams into series entries and passes them through the activity's
 * hide-and-rename step and its search filter. A null or empty result instead clears the grid on
 * the main thread.
 */
package com.pelvavex.series

import com.pelvavex.settings.PlaylistItemTemp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun searchStreamsIntoSeries(
    streams: List<PlaylistItemTemp>?,
    activity: SeriesActivity,
    query: String,
) {
    if (streams.isNullOrEmpty()) {
        withContext(Dispatchers.Main) {
            activity.currentDisplayedSeries = ArrayList()
            activity.updateSeriesGrid(activity.currentDisplayedSeries)
        }
    } else {
        val tempList =
            streams.map { stream ->
                val streamId = stream.url.toIntOrNull() ?: stream.url.hashCode()
                SeriesItem(
                    0,
                    stream.name,
                    streamId,
                    stream.logo,
                    "ALL_SERIES_ID",
                    "N/A",
                    stream.url,
                )
            }
        activity.globalSeriesRamCache = activity.filterHiddenSeriesAndRename(tempList)
        activity.performSearchFilter(query)
    }
}
