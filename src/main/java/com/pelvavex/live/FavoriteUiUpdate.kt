/*
 * Applies the on-screen effects of a favorite toggle after the favorites store and cache have
 * changed. It refreshes the favorites count, shows a toast, and then either renames and moves the
 * channel's row in a normal category or drops the row while favorites are being viewed. It
 * finishes by updating the favorites category entry. The displayed list and the category cache are
 * edited at the same indices, so the code assumes they stay aligned. Views and toasts are touched
 * here, so this must run on the main thread.
 */
package com.pelvavex.live

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.pelvavex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PreferenceListStore

internal class FavoriteUiUpdate(
    private val activity: LiveActivity,
    private val wasFavorite: Boolean,
    private val channel: LiveChannel
) {
    operator fun invoke() {
        // Returns before any state change when the activity is going away, so no toast or grid
        // update targets a dead window.
        if (activity.isDestroyed || activity.isFinishing) return

        // The count comes from cachedFavoritesSet, so the cache must already reflect the toggle
        // when this runs.
        activity.categoryChannelCountsCache["FAV_LIVE_ID"] = activity.cachedFavoritesSet.size
        
        // Writes the current favorites list again under the same preferences name and key, on an
        // IO coroutine, so the disk write does not block this UI pass.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            PreferenceListStore.putList(activity.getFavorites(), activity.getSharedPreferences("TVPLUSPRO_FAV_CHANNELS_${activity.playlistUniqueId}", android.content.Context.MODE_PRIVATE).edit(), "FAV_LIVE")
        }

        // Toast mesajı
        val toastRes =
            if (wasFavorite) R.string.toast_removed_favorite else R.string.toast_added_favorite
        Toast.makeText(activity, activity.getString(toastRes), Toast.LENGTH_SHORT).show()

        // In a normal category the row is kept, renamed and repositioned. In the favorites view
        // the row is removed instead.
        if (!activity.isViewingFavorites && activity.currentCategoryId != "FAV_LIVE_ID") {
            val indexInDisplayed =
                activity.currentDisplayedChannels.indexOfFirst { it.stream_id == channel.stream_id }
            if (indexInDisplayed != -1) {
                val oldItem = activity.currentDisplayedChannels[indexInDisplayed]
                // Any existing star is stripped before one is re-added, so repeated toggles never
                // stack stars; "⭐ News" becomes "News" and then "⭐ News" again.
                val oldName = oldItem.name.replace("⭐ ", "").trim()
                val newName = if (!wasFavorite) "⭐ $oldName" else oldName

                val updatedItem = oldItem.copy(name = newName)
                activity.currentDisplayedChannels.removeAt(indexInDisplayed)
                // Every cache entry with this stream_id is dropped. The updated copy is then
                // reinserted at the same index as in the displayed list.
                activity.currentCategoryChannelsCache.removeAll { it.stream_id == channel.stream_id }

                if (!wasFavorite) {
                    // Added to favorites -> move to top where favorites group starts
                    var insertIdx = 0
                    // Skips the leading run of rows already in the favorites set. For example,
                    // with [A*, B*, C, D] and C just favorited, C is removed to give [A*, B*, D];
                    // the scan stops at index 2 because D is not a favorite, which yields [A*, B*,
                    // C*, D].
                    while (insertIdx < activity.currentDisplayedChannels.size && activity.cachedFavoritesSet.contains(
                            activity.currentDisplayedChannels[insertIdx].stream_id
                        )
                    ) {
                        insertIdx++
                    }
                    activity.currentDisplayedChannels.add(insertIdx, updatedItem)
                    activity.currentCategoryChannelsCache.add(insertIdx, updatedItem)
                } else {
                    // Removed from favorites -> stay in its original relative location
                    activity.currentDisplayedChannels.add(indexInDisplayed, updatedItem)
                    activity.currentCategoryChannelsCache.add(indexInDisplayed, updatedItem)
                }

                // Renumbers every row from 1 so orderIndex matches the new position; the adapter
                // shows this number.
                for (i in 0 until activity.currentDisplayedChannels.size) {
                    activity.currentDisplayedChannels[i] =
                        activity.currentDisplayedChannels[i].copy(orderIndex = i + 1)
                }
                activity.updateChannelGrid(activity.currentDisplayedChannels)

                // Custom groups store their full channel list, while other categories store a
                // custom order, so the moved position survives a reload.
                if (activity.currentCategoryId.startsWith("CUSTOM_")) {
                    activity.saveCustomGroupChannels(
                        activity.currentCategoryId,
                        activity.currentDisplayedChannels
                    )
                } else {
                    activity.saveChannelCustomOrder(
                        activity.currentCategoryId,
                        activity.currentDisplayedChannels
                    )
                }
            }
        } else {
            // While viewing favorites the row is removed regardless of wasFavorite, and the
            // remaining rows are renumbered.
            val indexInDisplayed =
                activity.currentDisplayedChannels.indexOfFirst { it.stream_id == channel.stream_id }
            if (indexInDisplayed != -1) {
                activity.currentDisplayedChannels.removeAt(indexInDisplayed)
                activity.currentCategoryChannelsCache.removeAll { it.stream_id == channel.stream_id }
                // Update ordering indexes visually
                for (i in 0 until activity.currentDisplayedChannels.size) {
                    activity.currentDisplayedChannels[i] =
                        activity.currentDisplayedChannels[i].copy(orderIndex = i + 1)
                }
                activity.updateChannelGrid(activity.currentDisplayedChannels)
            }
        }

        // Only the entry with id FAV_LIVE_ID is replaced, with a copy carrying the new count. The
        // adapter receives a fresh list copy of categoriesList.
        if (activity.categoryAdapter != null) {
            val catIndex = activity.categoriesList.indexOfFirst { it.category_id == "FAV_LIVE_ID" }
            if (catIndex != -1) {
                val oldCat = activity.categoriesList[catIndex]
                activity.categoriesList[catIndex] =
                    oldCat.copy(channelCount = activity.cachedFavoritesSet.size)
                activity.categoryAdapter?.updateData(activity.categoriesList.toList())
            }
        }
    }
}
