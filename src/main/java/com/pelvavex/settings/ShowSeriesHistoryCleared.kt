package com.pelvavex.settings

import android.widget.Toast
import com.pelvavex.R

/**
 * Toast needs the main thread; the clear-history callers switch to Main first.
 */
fun SettingsActivity.showSeriesHistoryCleared() {
    // Skip the toast once the activity is destroyed or finishing
    if (isDestroyed || isFinishing) return
    Toast.makeText(this, getString(R.string.toast_series_history_cleared), Toast.LENGTH_SHORT).show()
}
