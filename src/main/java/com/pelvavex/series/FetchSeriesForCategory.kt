/*
 * Loads the series list for a category. Favorites and custom groups are read locally and starred.
 * Any other category is fetched through M3UParser, and the results are handed to
 * fetchSeriesForCategoryStreams on an IO coroutine.
 */
package com.pelvavex.series

import androidx.lifecycle.lifecycleScope
import com.pelvavex.settings.M3UParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun fetchSeriesForCategory(
    categoryId: String,
    activity: SeriesActivity,
    cleanId: String,
    savedPlaylistUrl: String
) {
    // Local categories skip the network entirely.
    if (categoryId.startsWith("CUSTOM_") || categoryId == "FAV_SERIES_ID") {
        // Drops the result if the user has already switched to another category.
        if (activity.currentCategoryId != categoryId) return
        val sourceItems = if (categoryId == "FAV_SERIES_ID") {
            activity.getFavorites()
        } else {
            activity.getCustomGroupSeries(categoryId)
        }
        // Strips existing stars before adding one, so reloads never stack them: "Foo" and "⭐ Foo"
        // both become "⭐ Foo".
        val itemsList = ArrayList(sourceItems.map { s -> s.copy(name = "⭐ ${s.name.replace("⭐ ", "")}") })
        val organizedList = activity.applySeriesCustomOrder(categoryId, itemsList)
        withContext(Dispatchers.Main) { applyCategoryOrderedSeries(activity, this, categoryId, organizedList) }
    } else {
        val fetchAction = "get_series"
        // The all-series id is sent as an empty category; the callback is not suspending, so it
        // relaunches on IO.
        M3UParser.fetchStreamsForCategory(activity, savedPlaylistUrl, if (cleanId == "ALL_SERIES_ID") "" else cleanId, fetchAction) { streams ->
            activity.lifecycleScope.launch(Dispatchers.IO) {
                fetchSeriesForCategoryStreams(activity, categoryId, streams, cleanId, savedPlaylistUrl, fetchAction)
            }
        }
    }
}
