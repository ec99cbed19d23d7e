/*
 * Stores the playlist URL and id synchronously via commit, before returning.
 */
package com.pelvavex.settings

import android.content.SharedPreferences

fun savePlaylistIntent(prefs: SharedPreferences, url: String, id: String) {
    prefs.edit()
        .putString("SAVED_PLAYLIST_URL", url)
        .putString("SAVED_PLAYLIST_ID", id)
        .commit()
}
