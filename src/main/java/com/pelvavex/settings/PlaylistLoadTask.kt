/*
 * Loads a playlist through M3UParser.parseAndSaveSync, mirrors its progress on a bar and percent
 * label, and acts on the completion callback. Both callbacks hand their work to the activity's
 * lifecycleScope on the main dispatcher through the companion helpers, so the parser can call them
 * from any thread. A successful load with items closes the dialog after a short pause, stores the
 * sync time and session id, and restarts MainActivity as a fresh task; any other result closes the
 * dialog and shows a toast explaining the empty or failed load.
 */
package com.pelvavex.settings

import android.app.Dialog
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.pelvavex.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlaylistLoadTask(
    private val activity: MainActivity,
    private val playlistUrl: String,
    private val progressBar: ProgressBar,
    private val tvProgressPercentage: TextView,
    private val dialog: Dialog,
    private val playlistUniqueId: String,
) {

    /**
     * Suspends for the whole parse; progress arrives as a percent and completion as success, item
     * count and an optional error message.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope?) {
        M3UParser.parseAndSaveSync(
            activity,
            playlistUrl,
            { percent ->
                launchProgressUpdate(
                    this.activity,
                    this.progressBar,
                    this.tvProgressPercentage,
                    percent
                )
            },
            { success, count, errorMsg ->
                launchSyncCompletion(
                    this.activity,
                    this.progressBar,
                    this.tvProgressPercentage,
                    this.dialog,
                    this.playlistUniqueId,
                    this.playlistUrl,
                    success,
                    count,
                    errorMsg
                )
            }
        )
    }

    companion object {
        fun launchProgressUpdate(
            activity: MainActivity,
            progressBar: ProgressBar,
            tvProgressPercentage: TextView,
            percent: Int
        ) {
            // Each progress report launches its own coroutine in lifecycleScope, so pending
            // updates are cancelled if the activity is destroyed.
            activity.lifecycleScope.launch(Dispatchers.Main) {
                progressBar.progress = percent
                tvProgressPercentage.text = "$percent%"
            }
        }

        fun launchSyncCompletion(
            activity: MainActivity,
            progressBar: ProgressBar,
            tvProgressPercentage: TextView,
            dialog: Dialog,
            playlistUniqueId: String,
            playlistUrl: String,
            isSuccess: Boolean,
            itemCount: Int,
            errorMessage: String?
        ) {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                // A successful parse that yields zero items goes to the else branch rather than
                // opening the playlist.
                if (isSuccess && itemCount > 0) {
                    progressBar.progress = 100
                    tvProgressPercentage.text = "100%"
                    // The 500 ms pause keeps the 100% state visible before the dialog closes.
                    kotlinx.coroutines.delay(500)
                    dialog.dismiss()

                    // The preferences file name embeds the playlist id, so each playlist keeps its
                    // own LAST_SYNC_TIME.
                    activity.getSharedPreferences(
                        "TVPLUSPRO_SYNC_PREFS_$playlistUniqueId",
                        android.content.Context.MODE_PRIVATE
                    ).edit()
                        .putLong("LAST_SYNC_TIME", java.lang.System.currentTimeMillis()).apply()
                    // Stores PlaylistsActivity.appSessionId as the session in which this playlist
                    // was last loaded.
                    activity.getSharedPreferences(
                        "TVPLUSPRO_IDENTITY_PREFS",
                        android.content.Context.MODE_PRIVATE
                    )
                        .edit().putString(
                            "LAST_SESSION_ID",
                            PlaylistsActivity.appSessionId
                        ).apply()

                    android.widget.Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_loaded_items_success, itemCount),
                        android.widget.Toast.LENGTH_SHORT
                    ).show()

                    val intent = android.content.Intent(
                        activity,
                        MainActivity::class.java
                    )
                    intent.putExtra("PLAYLIST_URL", playlistUrl)
                    intent.putExtra("PLAYLIST_UNIQUE_ID", playlistUniqueId)
                    // The relaunched activity is told that no background sync is needed for this
                    // playlist.
                    intent.putExtra("NEEDS_BACKGROUND_SYNC", false)
                    // NEW_TASK together with CLEAR_TASK wipes the existing task, so the new
                    // MainActivity becomes its only activity; finish() then ends this instance.
                    intent.addFlags(
                        android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                            android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
                    activity.startActivity(intent)
                    activity.finish()
                } else {
                    dialog.dismiss()
                    if (isSuccess && itemCount == 0) {
                        // The resource is looked up by name at runtime; getIdentifier returns 0
                        // when it does not exist, which selects the literal fallback.
                        val expiredStringId = activity.getResources().getIdentifier(
                            "playlist_expired_message",
                            "string",
                            activity.getPackageName()
                        )
                        val expiredMessage: String = if (expiredStringId != 0) {
                            activity.getString(expiredStringId)
                        } else {
                            "Playlist has expired or is empty."
                        }
                        android.widget.Toast.makeText(
                            activity,
                            expiredMessage,
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // A null error message is shown as "Invalid Playlist" inside the formatted
                        // toast text.
                        android.widget.Toast.makeText(
                            activity,
                            activity.getString(
                                R.string.toast_error_msg,
                                errorMessage ?: "Invalid Playlist"
                            ), android.widget.Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }
}
