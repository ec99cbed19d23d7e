package com.pelvavex.live

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.PreferenceListStore

internal class FavoriteStorageUpdate(private val activity: LiveActivity, private val channel: LiveChannel) {
    suspend operator fun invoke() {
        val favorites = activity.getFavorites()
        // The toggle is keyed on stream_id. Removing clears every entry with that id.
        val existingItem = favorites.find { it.stream_id == channel.stream_id }
        val wasFavorite = existingItem != null
        
        // ⚡ FAVORİLERDE KOPYA DEĞİL, ORİJİNAL KANALI TUT
        if (wasFavorite) {
            favorites.removeAll { it.stream_id == channel.stream_id }
        } else {
            favorites.add(channel)
        }

        // The preferences file is named per playlist, so favorites from different playlists stay
        // separate.
        PreferenceListStore.putList(
            favorites,
            activity.getSharedPreferences(
                "TVPLUSPRO_FAV_CHANNELS_${activity.playlistUniqueId}",
                Context.MODE_PRIVATE
            ).edit(), "FAV_LIVE"
        )
        // The cache must be refreshed before the UI step, which reads cachedFavoritesSet.
        activity.updateFavoritesCache()

        // UI updates run on the Main thread
        withContext(Dispatchers.Main) {
            // wasFavorite is the state before the toggle: true means the channel was just removed.
            FavoriteUiUpdate(activity, wasFavorite, channel).invoke()
        }
    }
}
