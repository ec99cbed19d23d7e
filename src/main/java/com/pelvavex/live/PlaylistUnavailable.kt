/*
 * Disconnects the activity from its server, shows a long toast, then switches the activity to its
 * no-signal UI.
 */
package com.pelvavex.live

import android.widget.Toast
import com.pelvavex.R

fun showPlaylistUnavailable(activity: LivePlayerActivity) {
    activity.forceDisconnectFromServer()
    Toast.makeText(activity, activity.getString(R.string.toast_playlist_not_available), Toast.LENGTH_LONG).show()
    activity.showNoSignalWithUI()
}
