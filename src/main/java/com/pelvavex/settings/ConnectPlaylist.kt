package com.pelvavex.settings

import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the chosen playlist and, if its data is already stored locally, opens MainActivity with it;
 * otherwise shows the first-time loading dialog.
 * On any error but cancellation the local database is deleted and the loading dialog is shown instead.
 */
internal suspend fun PlaylistsActivity.connectPlaylist(sharedPreferences: SharedPreferences, isSamePlaylist: Boolean, cleanPlaylistUrl: String, playlistUniqueId: String, playlist: PlaylistItem) {
    // Any exception from here on but cancellation, including one from startActivity, lands in the
    // catch, which deletes the local database.
    try {
        // Check whether the playlist's data is already stored locally
        val isDataPresent = withContext(Dispatchers.IO) {
            isPlaylistDataPresent(playlistUniqueId)
        }

        if (!isDataPresent) {
            // The selection is saved on every path, so the chosen playlist is remembered even when
            // its data still has to be loaded.
            sharedPreferences.edit {
                putString("SAVED_PLAYLIST_URL", cleanPlaylistUrl)
                putString("SAVED_PLAYLIST_ID", playlistUniqueId)
                putString("SAVED_PLAYLIST_NAME", playlist.playlist_name)
            }
            // No stored data yet, so the playlist has to be loaded first.
            showFirstTimeLoadingDialog(cleanPlaylistUrl, playlistUniqueId)
            return
        }

        sharedPreferences.edit {
            putString("SAVED_PLAYLIST_URL", cleanPlaylistUrl)
            putString("SAVED_PLAYLIST_ID", playlistUniqueId)
            putString("SAVED_PLAYLIST_NAME", playlist.playlist_name)
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("PLAYLIST_URL", cleanPlaylistUrl)
            putExtra("PLAYLIST_UNIQUE_ID", playlistUniqueId)
            // False because the data check passed, so MainActivity can use what is stored.
            putExtra("NEEDS_BACKGROUND_SYNC", false)
            
            if (isSamePlaylist) {
                // If they selected the CURRENT playlist, just bring the existing MainActivity to the front
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            } else {
                // If they selected a DIFFERENT playlist, clear the old task
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
        }
        startActivity(intent)
        
        // For the same playlist this screen stays under MainActivity; for a different one,
        // CLEAR_TASK already removes it and finish() ends it here too.
        if (!isSamePlaylist) {
            finish()
        }

    } catch (e: CancellationException) {
        // The screen was left during the check: nothing failed, so nothing is deleted.
        throw e
    } catch (e: Exception) {
        e.printStackTrace()
        // Delete the local database so the playlist is loaded from scratch
        try { deleteDatabase("tvplus.db") } catch (ex: Exception) { ex.printStackTrace() }
        
        // Same keys as the success path, so the loading dialog and later launches see this
        // playlist as selected.
        sharedPreferences.edit {
            putString("SAVED_PLAYLIST_URL", cleanPlaylistUrl)
            putString("SAVED_PLAYLIST_ID", playlistUniqueId)
            putString("SAVED_PLAYLIST_NAME", playlist.playlist_name)
        }
        // Fall back to showing the loading dialog if the check fails
        showFirstTimeLoadingDialog(cleanPlaylistUrl, playlistUniqueId)
    }
}
