package com.pelvavex.settings

import android.content.SharedPreferences
import android.widget.Button
import android.widget.TextView
import com.pelvavex.R

/**
 * Any of the dialog views may be null and is then skipped; the refresh button is relabelled and
 * re-enabled.
 */
fun updateAccountPopup(
    tvDialogAppExpire: TextView?,
    newAppStatus: String,
    tvDialogPlaylistExpire: TextView?,
    identityPrefs: SharedPreferences,
    activity: MainActivity,
    btnRefresh: Button?
) {
    tvDialogAppExpire?.text = newAppStatus
    tvDialogPlaylistExpire?.text = identityPrefs.getString("PLAYLIST_EXPIRY", activity.getString(R.string.unlimited_text))
    btnRefresh?.text = activity.getString(R.string.btn_refresh)
    btnRefresh?.isEnabled = true
}
