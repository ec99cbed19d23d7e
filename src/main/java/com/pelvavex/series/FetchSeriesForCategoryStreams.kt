/*
 * Turns fetched playlist entries into series, filters and orders them, then shows them on the main
 * thread. An empty all-series result triggers one refetch with category "0". Any other empty
 * result shows the no-series state.
 */
package com.pelvavex.series

import androidx.lifecycle.lifecycleScope
import com.pelvavex.settings.M3UParser
import com.pelvavex.settings.PlaylistItemTemp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

internal suspend fun fetchSeriesForCategoryStreams(
    activity: SeriesActivity,
    categoryId: String,
    streams: List<PlaylistItemTemp>?,
    cleanId: String,
    savedPlaylistUrl: String,
    fetchAction: String
) {
    // Stops if the coroutine was cancelled, the activity is closing, or the selected category
    // changed while the fetch ran.
    if (!coroutineContext.isActive || activity.isDestroyed || activity.isFinishing || activity.currentCategoryId != categoryId) return
    if (!streams.isNullOrEmpty()) {
        // The third argument is the url parsed as an Int, so "1234" gives 1234; a non-numeric url
        // falls back to its hash code.
        val sItems = streams.map { temp -> SeriesItem(0, temp.name, temp.url.toIntOrNull() ?: temp.url.hashCode(), temp.logo, cleanId, "N/A", temp.url) }
        val filteredItems = activity.filterHiddenSeriesAndRename(sItems)
        val itemsList = activity.applySeriesCustomOrder(cleanId, filteredItems.toMutableList())
        withContext(Dispatchers.Main) { applyCategoryOrderedSeries(activity, this, categoryId, itemsList) }
    } else if (cleanId == "ALL_SERIES_ID") {
        // Retry with category "0" to load the full series list
        M3UParser.fetchStreamsForCategory(activity, savedPlaylistUrl, "0", fetchAction) { fallbackStreams ->
            activity.lifecycleScope.launch(Dispatchers.IO) {
                loadFallbackStreamSeries(activity, this, categoryId, fallbackStreams, cleanId)
            }
        }
    } else {
        // An empty result for a specific category shows the empty state instead of retrying.
        withContext(Dispatchers.Main) { showNoSeriesFound(activity) }
    }
}
