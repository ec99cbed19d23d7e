package com.pelvavex.settings

import android.content.SharedPreferences
import android.widget.Button
import android.widget.TextView
import com.pelvavex.R
import unnamed.mn0

/**
 * Either dialog text view may be null and is then skipped; the refresh button is always relabelled
 * and re-enabled.
 */
fun updateAccountPopup(
    tvDialogAppExpire: TextView?,
    newAppStatus: mn0<*>,
    tvDialogPlaylistExpire: TextView?,
    identityPrefs: SharedPreferences,
    activity: MainActivity,
    btnRefresh: Button
) {
    tvDialogAppExpire?.text = newAppStatus.b as CharSequence?
    tvDialogPlaylistExpire?.text = identityPrefs.getString("PLAYLIST_EXPIRY", activity.getString(R.string.unlimited_text))
    btnRefresh.text = activity.getString(R.string.btn_refresh)
    btnRefresh.isEnabled = true
}
