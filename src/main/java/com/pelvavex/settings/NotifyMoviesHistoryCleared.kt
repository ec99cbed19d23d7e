/*
 * Shows a short toast confirming that the movies history was cleared, unless the activity is
 * finishing or destroyed.
 */
package com.pelvavex.settings

import android.widget.Toast
import com.pelvavex.R

fun SettingsActivity.notifyMoviesHistoryCleared() {
    if (isDestroyed || isFinishing) return
    Toast.makeText(this, getString(R.string.toast_movies_history_cleared), Toast.LENGTH_SHORT).show()
}
