package com.pelvavex.settings

import android.content.SharedPreferences
import android.view.View
import android.widget.GridLayout
import android.widget.Toast
import com.pelvavex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes the playlist on the server and, once the server agrees, its local data and its grid item.
 */
suspend fun deletePlaylist(
    container: GridLayout,
    playlistView: View,
    playlist: PlaylistItem,
    sharedPreferences: SharedPreferences,
    activity: PlaylistsActivity,
    api: PlaylistsApi,
    macAddress: String,
    deviceKey: String
) {
    try {
        val response = withContext(Dispatchers.IO) { deletePlaylistRequest(api, macAddress, deviceKey, playlist) }
        if (response.status == "success") {
            val playlistUniqueId = "${playlist.id}_${playlist.playlist_name.hashCode()}"
            withContext(Dispatchers.IO) { activity.deleteLocalPlaylistData(playlistUniqueId) }
            // The deleted playlist stops being the saved one, so no screen goes on working on it.
            if (sharedPreferences.getString("SAVED_PLAYLIST_ID", "") == playlistUniqueId) {
                sharedPreferences.edit().remove("SAVED_PLAYLIST_URL").remove("SAVED_PLAYLIST_ID").remove("SAVED_PLAYLIST_NAME").apply()
            }
            container.removeView(playlistView)
            Toast.makeText(activity, activity.getString(R.string.toast_playlist_deleted), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, activity.getString(R.string.toast_delete_failed_server), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(activity, activity.getString(R.string.toast_network_error_delete), Toast.LENGTH_SHORT).show()
    }
}
