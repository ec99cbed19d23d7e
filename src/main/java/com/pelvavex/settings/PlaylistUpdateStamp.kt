/*
 * Stamps the current time as LAST_AUTO_UPDATE_TIME in the TVPLUSPRO_SETTINGS preferences.
 */
package com.pelvavex.settings

import kotlinx.coroutines.CoroutineScope

class PlaylistUpdateStamp(private val activity: MainActivity) {

    suspend operator fun invoke(coroutineScope: CoroutineScope?) {
        val prefs: android.content.SharedPreferences =
            activity.getSharedPreferences("TVPLUSPRO_SETTINGS", android.content.Context.MODE_PRIVATE)
        // commit() writes synchronously, blocking until the value is stored.
        prefs.edit().putLong("LAST_AUTO_UPDATE_TIME", java.lang.System.currentTimeMillis())
            .commit()
    }
}
