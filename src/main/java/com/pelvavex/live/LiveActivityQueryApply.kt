/*
 * An empty query shows a copy of the cached category channels again, and any other query searches
 * all channels.
 */
package com.pelvavex.live

internal fun LiveActivity.applySearchQuery(query: String) {
    if (query.isEmpty()) {
        val restoredList = ArrayList(currentCategoryChannelsCache)
        currentDisplayedChannels = restoredList
        updateChannelGrid(currentDisplayedChannels)
    } else {
        searchAllChannelsGlobally(query)
    }
}
