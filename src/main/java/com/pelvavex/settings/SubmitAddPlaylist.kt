/*
 * Sends a new playlist's name and encoded URL to the server off the main thread and handles the
 * reply back on the caller's context. Success stores the playlist's M3U flag, closes the dialog
 * and reloads the list; a refused request or any thrown exception shows a toast and restores the
 * submit button, leaving the dialog open for a retry.
 */
package com.pelvavex.settings

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.Toast
import com.pelvavex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlaylistsActivity.submitAddPlaylist(finalName: String, finalUrl: String, safeBase64Url: String, isM3uActive: Boolean, macAddress: String, deviceKey: String, btnSubmit: Button, dialog: Dialog, api: PlaylistsApi) {
    try {
        val response = withContext(Dispatchers.IO) { api.addPlaylist(macAddress, deviceKey, finalName, safeBase64Url) }
        // Any status other than exactly "success" is treated as a refusal.
        if (response.status == "success") {
            val typePrefs =
                getSharedPreferences("TVPLUSPRO_PLAYLIST_TYPES", Context.MODE_PRIVATE).edit()
            // Keyed by the plain URL, not the encoded form sent to the server.
            typePrefs.putBoolean(finalUrl, isM3uActive)
            typePrefs.apply()

            Toast.makeText(
                this,
                getString(R.string.toast_playlist_added_successfully),
                Toast.LENGTH_SHORT
            ).show()
            dialog.dismiss()
            fetchPlaylistsFast(macAddress, deviceKey)
        } else {
            // Only the "limit_reached" code gets its own text; others show the server's message.
            val actualErrorMsg = if (response.error_code == "limit_reached") {
                getString(R.string.error_playlist_limit_reached)
            } else {
                getString(R.string.toast_server_error_msg, response.message)
            }

            Toast.makeText(
                this,
                actualErrorMsg,
                Toast.LENGTH_LONG
            ).show()
            btnSubmit.isEnabled = true
            btnSubmit.text = getString(R.string.btn_add_playlist_caps)
        }
    } catch (e: Exception) {
        Toast.makeText(
            this,
            getString(R.string.toast_network_error_try_again),
            Toast.LENGTH_SHORT
        ).show()
        btnSubmit.isEnabled = true
        btnSubmit.text = getString(R.string.btn_add_playlist_caps)
    }
}
