package com.pelvavex.live

import com.pelvavex.settings.PlaylistItemTemp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds channels from the playlist streams and replaces the global cache before filtering. With
 * no streams, the grid is emptied.
 */
internal suspend fun LiveActivity.searchFromStreams(
    streams: List<PlaylistItemTemp>?,
    query: String,
) {
    if (!streams.isNullOrEmpty()) {
        // The id is the URL's hash, as for a category's channels, so it can be negative and two
        // URLs may share one.
        val channels = streams.map { stream ->
            LiveChannel(
                stream_id = stream.url.hashCode(),
                name = stream.name,
                stream_type = "live",
                num = 0,
                stream_icon = stream.logo,
                epg_channel_id = "",
                category_id = "",
                url = stream.url
            )
        }
        globalChannelsRamCache = filterHiddenChannelsAndRename(channels)
        performSearchFilter(query)
        return
    }

    // Switches to Main for the view update.
    withContext(Dispatchers.Main) {
        currentDisplayedChannels = mutableListOf()
        updateChannelGrid(currentDisplayedChannels)
    }
}
