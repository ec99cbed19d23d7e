/*
 * Checks off the main thread whether a playlist's URL is expired, then closes the loading dialog
 * and either shows the expired dialog or goes on to connect the playlist.
 */
package com.pelvavex.settings

import android.app.Dialog
import android.content.SharedPreferences
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlaylistsActivity.checkPlaylistOptions(
    dialog: Dialog,
    playlist: PlaylistItem,
    sharedPreferences: SharedPreferences,
    view: View,
    url: String
) {
    try {
        val isExpired = withContext(Dispatchers.IO) {
            checkIfXtreamExpired(url)
        }

        if (dialog.isShowing) {
            dialog.dismiss()
        }

        if (isExpired) {
            showExpiredPlaylistDialog()
        } else {
            handlePlaylistConnection(playlist, sharedPreferences)
        }
    } catch (e: Exception) {
        // Any exception from the check or the follow-up step closes the dialog, shows a toast and
        // clears the view's tag.
        e.printStackTrace()
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        Toast.makeText(this, "Connection error, please try again.", Toast.LENGTH_LONG).show()
        view.tag = null
    }
}
