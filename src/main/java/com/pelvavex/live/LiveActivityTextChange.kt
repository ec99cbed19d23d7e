package com.pelvavex.live

import kotlinx.coroutines.delay

// Waits for typing to settle before running the search.
internal suspend fun LiveActivity.runDelayedSearch(query: String) {
    // 800 ms wait before acting on the query.
    delay(800L)
    // An empty query shows the current category's channels instead of searching.
    if (query.isEmpty()) {
        val restoredList = ArrayList(currentCategoryChannelsCache)
        currentDisplayedChannels = restoredList
        updateChannelGrid(currentDisplayedChannels)
        return
    }
    searchAllChannelsGlobally(query)
}
