/*
 * Reads the saved playlist URL, takes the username and password from its query and builds a player
 * API URL on the same scheme, host and port. That URL is passed to activity.getPrivacyUrl, whose
 * callback launches updateExpiryFromApi on the IO dispatcher, so the update can finish after this
 * function returns.
 */
package com.pelvavex.settings

import android.content.SharedPreferences
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ActivityScopes
import java.net.URL

suspend fun fetchAndUpdateExpiry(prefs: SharedPreferences, activity: MainActivity, tvExpire: TextView) {
    val playlistUrl = prefs.getString("SAVED_PLAYLIST_URL", "")?.trim()
    if (playlistUrl.isNullOrEmpty()) {
        withContext(Dispatchers.Main) { activity.showNoPlaylistExpiry(tvExpire) }
        return
    }
    if (!playlistUrl.contains("username=") || !playlistUrl.contains("password=")) return

    try {
        val urlObj = URL(playlistUrl)
        val baseUrl = "${urlObj.protocol}://${urlObj.host}${if (urlObj.port != -1) ":" + urlObj.port else ""}"
        val query = urlObj.query ?: ""
        val params = query.split("&")
        var user = ""; var pass = ""
        for (param in params) {
            val kv = param.split("=")
            // Pairs with more than one '=' are skipped.
            if (kv.size == 2) { if (kv[0].lowercase() == "username") user = kv[1]; if (kv[0].lowercase() == "password") pass = kv[1] }
        }
        if (user.isNotEmpty() && pass.isNotEmpty()) {
            // Build the player API URL from the playlist credentials
            val apiUrl = "$baseUrl/player_api.php?username=$user&password=$pass"
            activity.getPrivacyUrl(apiUrl) { privacyUrl ->
                ActivityScopes.scopeOf(activity).launch(Dispatchers.IO) {
                    activity.updateExpiryFromApi(privacyUrl, apiUrl, tvExpire, prefs)
                }
            }
        }
    } catch (_: Exception) {}
}
