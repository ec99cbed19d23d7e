/*
 * Clears the live history stored for the active playlist through the database helper, then
 * confirms with a short toast on the main thread.
 */
package com.pelvavex.settings

import android.widget.Toast
import com.pelvavex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SettingsActivity.clearLiveHistoryAndNotify() {
    val dbHelper = DatabaseHelper(this)
    val pid = activePlaylistId
    dbHelper.clearLiveHistory(pid)
    withContext(Dispatchers.Main) {
        // Skips the toast if the activity finished while the clear was running.
        if (isDestroyed || isFinishing) return@withContext
        Toast.makeText(this@clearLiveHistoryAndNotify, getString(R.string.toast_live_history_cleared), Toast.LENGTH_SHORT).show()
    }
}
