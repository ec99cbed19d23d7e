/*
 * Clears stored VOD history for the active playlist, then runs the activity's cleared-history
 * notice on the main thread.
 */
package com.pelvavex.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SettingsActivity.clearVodHistory() {
    val db = DatabaseHelper(this)
    db.clearVodHistory(activePlaylistId)
    withContext(Dispatchers.Main) { notifyMoviesHistoryCleared() }
}
