/*
 * Runs the first load of a playlist behind a progress dialog: the parser reports progress and
 * completion through callbacks, and each callback moves its view work onto the main thread through
 * the activity's lifecycle scope. A load that yields items records a sync time and restarts into
 * MainActivity; any other result closes the dialog and shows either the expired-playlist dialog or
 * an error toast.
 */
package com.pelvavex.settings

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.pelvavex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun PlaylistsActivity.runFirstTimeLoading(playlistUrl: String, progressBar: ProgressBar, tvProgressPercentage: TextView, dialog: Dialog, playlistUniqueId: String) {
    // Each callback relaunches on Dispatchers.Main before touching the views, so the parser may
    // call them from any thread.
    M3UParser.parseAndSaveSync(this, playlistUrl,
        onProgress = { currentProgress ->
            lifecycleScope.launch(Dispatchers.Main) {
                progressBar.progress = currentProgress
                tvProgressPercentage.text = "$currentProgress%"
            }
        },
        onComplete = { success, count, errorMsg ->
            lifecycleScope.launch(Dispatchers.Main) {
                if (success && count > 0) {
                    progressBar.progress = 100
                    tvProgressPercentage.text = "100%"

                    // The short pause lets the 100% state show before the dialog closes.
                    delay(500)
                    dialog.dismiss()

                    // The sync time goes into a preferences file named per playlist id, so each
                    // playlist keeps its own last sync.
                    val prefs = getSharedPreferences("TVPLUSPRO_SYNC_PREFS_$playlistUniqueId", Context.MODE_PRIVATE)
                    prefs.edit().putLong("LAST_SYNC_TIME", System.currentTimeMillis()).apply()

                    Toast.makeText(this@runFirstTimeLoading, getString(R.string.toast_loaded_items_success, count), Toast.LENGTH_SHORT).show()

                    val intent = Intent(this@runFirstTimeLoading, MainActivity::class.java).apply {
                        putExtra("PLAYLIST_URL", playlistUrl)
                        putExtra("PLAYLIST_UNIQUE_ID", playlistUniqueId)
                        putExtra("NEEDS_BACKGROUND_SYNC", false)
                        // Clearing the task means Back cannot return here; background sync is off
                        // because the data was just loaded.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    }
                    startActivity(intent)
                    finish()
                } else {
                    dialog.dismiss()

                    // A successful parse with zero items is treated as an expired playlist, not as
                    // an error.
                    if (success && count == 0) {
                        showExpiredPlaylistDialog()
                    } else {
                        Toast.makeText(this@runFirstTimeLoading, getString(R.string.toast_error_msg, errorMsg ?: "Invalid Playlist"), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    )
}
