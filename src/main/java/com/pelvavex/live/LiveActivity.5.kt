package com.pelvavex.live

import android.content.Intent
import android.net.Uri
import com.pelvavex.settings.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ActivityScopes

class LiveActivity : BaseActivity() {
    
    private var globalChannelsRamCache: List<LiveChannel>? = null
    private var currentDisplayedChannels = mutableListOf<LiveChannel>()
    private var currentCategoryChannelsCache = mutableListOf<LiveChannel>()

    private fun performSearchFilter(query: String) {
        ActivityScopes.lifecycleScope(this).launch(Dispatchers.Default) {
            val sourceList = globalChannelsRamCache 
            // Nothing happens until the channel cache is loaded; the field is read once so the
            // loop works on one list.
            if (sourceList != null) {
                val filteredList = mutableListOf<LiveChannel>()
                // An empty query restores the current category rather than all channels.
                if (query.isEmpty()) {
                    filteredList.addAll(currentCategoryChannelsCache)
                } else {
                    for (channel in sourceList) {
                        // Stops this search early once the scope is cancelled.
                        if (!isActive) return@launch
                        if (channel.name.lowercase().contains(query)) {
                            filteredList.add(channel)
                            // Stops after the first 100 matches.
                            if (filteredList.size >= 100) break
                        }
                    }
                }
                withContext(Dispatchers.Main) { applySearchResults(filteredList) }
            }
        }
    }

    companion object {
        private fun launchFullscreenPlayer(activity: LiveActivity, channel: LiveChannel, currentUrl: String, streamUrl: String) {
            val intent = Intent(activity, LivePlayerActivity::class.java).apply {
                putExtra("STREAM_URL", streamUrl)
                putExtra("STREAM_TITLE", channel.name)
                putExtra("STREAM_TYPE", "LIVE")
            }

            val currentHost = Uri.parse(currentUrl).host ?: ""
            val streamHost = Uri.parse(streamUrl).host ?: ""

            // Pass at most 100 channels on each side of the selected one to the player.
            val currentIndex = activity.currentDisplayedChannels.indexOfFirst { it.stream_id == channel.stream_id }
            val safeCurrentIndex = if (currentIndex == -1) 0 else currentIndex
            val startIndex = Math.max(0, safeCurrentIndex - 100)
            // The window is inclusive and holds up to 201 channels. For example, index 250 in 400
            // channels gives 150 to 350.
            val endIndex = Math.min(activity.currentDisplayedChannels.size - 1, safeCurrentIndex + 100)

            // An empty list passes just the selected channel, and currentIndex is then -1, so the
            // offset is 0.
            val channelsToPass = if (activity.currentDisplayedChannels.isNotEmpty()) {
                activity.currentDisplayedChannels.subList(startIndex, endIndex + 1)
            } else {
                listOf(channel)
            }

            // This is the selected channel's position inside the window, 100 in the example above.
            val indexOffset = if (currentIndex == -1) 0 else (safeCurrentIndex - startIndex)

            intent.putExtra("CHANNEL_URLS", channelsToPass.map {
                var urlToPass = activity.getFormattedStreamUrl(it.url.trim())
                // Every occurrence of the host text is replaced, and only when both URLs have a
                // host.
                if (currentHost.isNotEmpty() && streamHost.isNotEmpty()) urlToPass = urlToPass.replace(currentHost, streamHost)
                urlToPass
            }.toTypedArray())
            
            intent.putExtra("CHANNEL_NAMES", channelsToPass.map { it.name }.toTypedArray())
            intent.putExtra("CHANNEL_IDS", channelsToPass.map { it.stream_id }.toIntArray())
            intent.putExtra("CHANNEL_ICONS", channelsToPass.map { it.stream_icon ?: "" }.toTypedArray())
            intent.putExtra("CURRENT_INDEX", indexOffset)
            activity.startActivity(intent)
        }
    }
}
