/*
 * Records the current time as LAST_AUTO_UPDATE_TIME in TVPLUSPRO_SETTINGS, writing synchronously
 * through commit().
 */
package com.pelvavex.settings

import kotlinx.coroutines.CoroutineScope

class StartPlaylistUpdateStamp(private val activity: MainActivity) {

    suspend operator fun invoke(coroutineScope: CoroutineScope?) {
        activity.getSharedPreferences("TVPLUSPRO_SETTINGS", android.content.Context.MODE_PRIVATE).edit()
            .putLong("LAST_AUTO_UPDATE_TIME", java.lang.System.currentTimeMillis()).commit()
    }
}
