/*
 * Loads the channels of one category into the activity's grid and can start a preview of the first
 * one. IDs starting with "CUSTOM_", and "FAV_LIVE_ID", are built from the activity's favorites or
 * custom group lists. Any other ID goes through M3UParser, whose callback filters hidden channels
 * and renames them. Both paths apply the channel custom order and then publish on the main thread.
 * They publish only if the coroutine is active, the activity is alive and currentCategoryId still
 * equals categoryId, so a result for a category the user has left is dropped.
 */
package com.pelvavex.live

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.pelvavex.R
import com.pelvavex.settings.M3UParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.fetchChannelsTask(activity: LiveActivity, categoryId: String,
                                cleanId: String, savedPlaylistUrl: String, autoPlayFirst: Boolean) {
    // These local categories return below without calling M3UParser.
    if (categoryId.startsWith("CUSTOM_") || categoryId == "FAV_LIVE_ID") {
        // If the selection has already moved on, no list is built at all.
        if (activity.currentCategoryId == categoryId) {
            val isFav = (categoryId == "FAV_LIVE_ID")
            val srcChannels = if (isFav) activity.getFavorites() else activity.getCustomGroupChannels(categoryId)

            // Any existing "⭐ " is stripped before one is added, so a reload does not stack stars:
            // "⭐ News" stays "⭐ News".
            val mapped = srcChannels.map { channel ->
                channel.copy(name = "⭐ ${channel.name.replace("⭐ ", "")}")
            }.toMutableList()

            val ordered = activity.applyChannelCustomOrder(categoryId, mapped)

            withContext(Dispatchers.Main) {
                // This check runs again because the category can change while the list is being
                // built off the main thread.
                if (isActive && !activity.isDestroyed && !activity.isFinishing && activity.currentCategoryId == categoryId) {
                    activity.currentDisplayedChannels = ordered.toMutableList()
                    // The cache gets its own copy, so later edits to the displayed list leave it
                    // unchanged.
                    activity.currentCategoryChannelsCache = activity.currentDisplayedChannels.toMutableList()
                    activity.updateChannelGrid(activity.currentDisplayedChannels)
                    if (autoPlayFirst && activity.currentDisplayedChannels.isNotEmpty()) {
                        activity.debouncePlayPreview(activity.currentDisplayedChannels[0])
                    }
                }
            }
        }
        return
    }

    // "ALL_LIVE_ID" is sent to the fetch as an empty category ID; every other value passes through
    // unchanged.
    val realCatId = if (cleanId == "ALL_LIVE_ID") "" else cleanId
    M3UParser.fetchStreamsForCategory(activity, savedPlaylistUrl, realCatId, "get_live_streams") { streams ->
        activity.lifecycleScope.launch(Dispatchers.IO) {
            if (!isActive || activity.isDestroyed || activity.isFinishing || activity.currentCategoryId != categoryId) return@launch
            // A null or empty result clears the grid and shows a toast, but it leaves
            // currentCategoryChannelsCache as it was.
            if (streams.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    activity.currentDisplayedChannels = mutableListOf()
                    activity.updateChannelGrid(activity.currentDisplayedChannels)
                    Toast.makeText(activity, activity.getString(R.string.toast_no_channels), Toast.LENGTH_SHORT).show()
                }
                return@launch
            }

            // Each channel's numeric ID is the hash of its stream URL, so the same URL always
            // gives the same ID.
            val simpleChannels = streams.map { stream ->
                LiveChannel(0, stream.name, "live", stream.url.hashCode(), stream.logo, cleanId, "", stream.url)
            }
            val hiddenFiltered = activity.filterHiddenChannelsAndRename(simpleChannels)

            // Order here is looked up by cleanId, while the custom branch uses categoryId.
            val ordered = activity.applyChannelCustomOrder(cleanId, hiddenFiltered.toMutableList())

            withContext(Dispatchers.Main) {
                if (isActive && !activity.isDestroyed && !activity.isFinishing && activity.currentCategoryId == categoryId) {
                    activity.currentDisplayedChannels = ordered.toMutableList()
                    activity.currentCategoryChannelsCache = activity.currentDisplayedChannels.toMutableList()
                    activity.updateChannelGrid(activity.currentDisplayedChannels)
                    if (autoPlayFirst && activity.currentDisplayedChannels.isNotEmpty()) {
                        activity.debouncePlayPreview(activity.currentDisplayedChannels[0])
                    }
                }
            }
        }
    }
}
