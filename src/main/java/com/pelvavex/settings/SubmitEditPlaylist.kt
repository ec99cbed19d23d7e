/*
 * Sends the edited name and encoded URL for an existing playlist id to the server off the main
 * thread and handles the reply on the caller's context. Success stores the M3U flag under the
 * plain URL, closes the dialog and reloads the list; a non-success status or any exception shows a
 * toast and restores the button to its save caption so the user can retry.
 */
package com.pelvavex.settings

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.Toast
import com.pelvavex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlaylistsActivity.submitEditPlaylist(finalName: String, finalUrl: String, safeBase64Url: String, isM3uActive: Boolean, macAddress: String, deviceKey: String, btnSubmit: Button, dialog: Dialog, api: PlaylistsApi, playlistId: String) {
    try {
        val response = withContext(Dispatchers.IO) {
            api.editPlaylist(macAddress, deviceKey, playlistId, finalName, safeBase64Url)
        }
        if (response.status == "success") {
            // Update the type when editing too
            val typePrefs = getSharedPreferences("TVPLUSPRO_PLAYLIST_TYPES", Context.MODE_PRIVATE).edit()
            // Overwrites any flag already stored for this URL; if the URL was changed, the entry
            // under the old URL stays.
            typePrefs.putBoolean(finalUrl, isM3uActive)
            typePrefs.apply()

            Toast.makeText(
                this,
                getString(R.string.toast_playlist_updated_successfully),
                Toast.LENGTH_SHORT
            ).show()
            dialog.dismiss()
            fetchPlaylistsFast(macAddress, deviceKey)
        } else {
            Toast.makeText(
                this,
                getString(R.string.toast_server_error_msg, response.message),
                Toast.LENGTH_LONG
            ).show()
            btnSubmit.isEnabled = true
            btnSubmit.text = getString(R.string.btn_save_changes)
        }
    } catch (e: Exception) {
        Toast.makeText(
            this,
            getString(R.string.toast_network_error_try_again),
            Toast.LENGTH_SHORT
        ).show()
        btnSubmit.isEnabled = true
        btnSubmit.text = getString(R.string.btn_save_changes)
    }
}
