package com.pelvavex.movies

import android.widget.Toast
import com.pelvavex.R

/**
 * Notify the user that the playlist is not available and fall back to the "No signal" UI.
 * Called when the player engine reports an error.
 */
internal fun MoviesPlayerActivity.notifyPlaylistUnavailable() {
    // The long toast shows before the no-signal screen replaces playback.
    Toast.makeText(this, getString(R.string.toast_playlist_not_available), Toast.LENGTH_LONG).show()
    showNoSignalWithUI()
}
