/*
 * Takes the playlist's URL and id from the launching intent, or from the saved selection, and
 * links the home buttons to other screens and to background work. A category update runs as a
 * DataSyncWorker job. isUpdating blocks a second request until the job's finished state clears it.
 * An update starts on its own when the intent asks for a sync or when the auto-update interval has
 * passed. Reloading goes through the shared loading dialog and PlaylistLoadTask. The account popup
 * shows cached expiry text first and asks the server only when refresh is pressed.
 */
package com.pelvavex.settings

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.pelvavex.R
import com.pelvavex.live.LiveActivity
import com.pelvavex.movies.MoviesActivity
import com.pelvavex.series.SeriesActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Dns

/**
 * Home: the saved playlist's expiry, the account popup, reloading the playlist, updating its
 * categories now or automatically, changing playlist and leaving the app.
 */
class MainActivity : BaseActivity() {

    /** True while a category update runs; announcements wait for it. */
    var isUpdating = false

    /** The resolver of the privacy mode (DNS over HTTPS when it is on). */
    val dnsResolver: Dns get() = M3UParser.getPrivacyEnabledHttpClient(this).dns

    /**
     * Lazy, so the prefs file is opened on first use, when the activity already has a context.
     */
    private val identityPrefs by lazy { getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE) }
    /**
     * These are getters, not stored values. Each read checks the intent extra first, then the
     * saved selection, and ends with an empty string if neither is set.
     */
    private val playlistUrl get() = intent.getStringExtra("PLAYLIST_URL") ?: identityPrefs.getString("SAVED_PLAYLIST_URL", "") ?: ""
    private val playlistUniqueId get() = intent.getStringExtra("PLAYLIST_UNIQUE_ID") ?: identityPrefs.getString("SAVED_PLAYLIST_ID", "") ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()

        val tvExpire = findViewById<TextView>(R.id.tv_main_playlist_expire)
        // The expiry lookup runs on the IO dispatcher, and the TextView is passed along to it.
        lifecycleScope.launch(Dispatchers.IO) { fetchAndUpdateExpiry(identityPrefs, this@MainActivity, tvExpire) }

        findViewById<View>(R.id.btn_live).setOnClickListener { startActivity(Intent(this, LiveActivity::class.java)) }
        findViewById<View>(R.id.btn_account).setOnClickListener { showAccountPopup() }
        findViewById<View>(R.id.btn_change_playlist).setOnClickListener { startActivity(Intent(this, PlaylistsActivity::class.java)) }
        // Reload uses the same URL and id resolution as the getters, so it reloads the playlist
        // this screen was opened for.
        findViewById<View>(R.id.btn_reload).setOnClickListener { showFirstTimeLoadingDialog(playlistUrl, playlistUniqueId) }
        findViewById<View>(R.id.btn_update_now).setOnClickListener { updateCategories() }
        findViewById<View>(R.id.btn_movies).setOnClickListener { startActivity(Intent(this, MoviesActivity::class.java)) }
        findViewById<View>(R.id.btn_series).setOnClickListener { startActivity(Intent(this, SeriesActivity::class.java)) }
        // finishAffinity closes this activity and the activities below it in the task that share
        // its affinity.
        findViewById<View>(R.id.btn_exit).setOnClickListener { finishAffinity() }
        findViewById<View>(R.id.btn_settings).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }

        // A launch from connectPlaylist passes false for the extra, so there the update depends
        // only on the interval check.
        if (intent.getBooleanExtra("NEEDS_BACKGROUND_SYNC", false) || isAutoUpdateDue()) updateCategories()
    }

    /** The settings' auto-update choice: every start, once a day (the default) or every two days. */
    private fun isAutoUpdateDue(): Boolean {
        val settings = getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
        // Any stored value other than the two named ones, including a missing one, counts as the
        // 24-hour default.
        val hours = when (settings.getString("AUTO_UPDATE_MODE", "everyday")) {
            "everytime" -> 0
            "after_2_days" -> 48
            else -> 24
        }
        // The playlist's last sync (an import or DataSyncWorker) counts as an update too.
        val lastSync = getSharedPreferences("TVPLUSPRO_SYNC_PREFS_$playlistUniqueId", Context.MODE_PRIVATE).getLong("LAST_SYNC_TIME", 0L)
        // Example with "everyday": hours is 24, so the threshold is 86,400,000 ms. If the later of
        // the two stamps is 25 hours old, the update is due; at 23 hours it is not. Both stamps
        // default to 0, so a playlist that has never been updated is due at once. A threshold of 0
        // makes any elapsed time due.
        return System.currentTimeMillis() - maxOf(settings.getLong("LAST_AUTO_UPDATE_TIME", 0L), lastSync) >= hours * 3_600_000L
    }

    /** Refreshes the playlist's categories and counts in the background with DataSyncWorker. */
    private fun updateCategories() {
        // A second tap while a job runs only shows a toast, so a duplicate job is not queued.
        if (isUpdating) {
            Toast.makeText(this, getString(R.string.toast_update_in_progress), Toast.LENGTH_SHORT).show()
            return
        }
        isUpdating = true
        Toast.makeText(this, getString(R.string.toast_updating_categories), Toast.LENGTH_SHORT).show()
        // The stamp is launched on IO before the job is queued, and it runs alongside the job
        // rather than after it.
        lifecycleScope.launch(Dispatchers.IO) { PlaylistUpdateStamp(this@MainActivity)(this) }

        // The input keys are the names the worker receives its playlist id and URL under.
        val request = OneTimeWorkRequestBuilder<DataSyncWorker>()
            .setInputData(workDataOf("PLAYLIST_UNIQUE_ID" to playlistUniqueId, "PLAYLIST_URL" to playlistUrl))
            .build()
        val workManager = WorkManager.getInstance(this)
        workManager.enqueue(request)
        // The observer is tied to this activity's lifecycle. Any finished state (SUCCEEDED, FAILED
        // or CANCELLED) clears isUpdating, and only SUCCEEDED gives the success toast.
        workManager.getWorkInfoByIdLiveData(request.id).observe(this) { info ->
            if (info != null && info.state.isFinished) {
                isUpdating = false
                val message = if (info.state == WorkInfo.State.SUCCEEDED) R.string.toast_update_success else R.string.toast_update_failed
                Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun showFirstTimeLoadingDialog(playlistUrl: String, playlistUniqueId: String) {
        val (loadingDialog, progressBar, progressPercentageText) = showLoadingDialog()
        // The dialog is built and shown on the main thread first. The load task then gets its
        // views and runs on IO.
        lifecycleScope.launch(Dispatchers.IO) {
            PlaylistLoadTask(this@MainActivity, playlistUrl, progressBar, progressPercentageText, loadingDialog, playlistUniqueId)(this)
        }
    }

    /** The device, the app's licence expiry from the cached state and the playlist's expiry; refresh asks the licence server. */
    private fun showAccountPopup() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.activity_dialog_account)
        // Both values fall back to an empty string when nothing is stored, so the popup shows
        // blank fields rather than failing.
        val macAddress = securePrefs.getString("MAC_ADDRESS", "") ?: ""
        val deviceKey = securePrefs.getString("DEVICE_KEY", "") ?: ""
        dialog.findViewById<TextView>(R.id.tv_dialog_mac_address).text = macAddress
        dialog.findViewById<TextView>(R.id.tv_dialog_device_key).text = deviceKey
        val tvAppExpire = dialog.findViewById<TextView>(R.id.tv_dialog_app_expire)
        val tvPlaylistExpire = dialog.findViewById<TextView>(R.id.tv_dialog_playlist_expire)
        val btnRefresh = dialog.findViewById<Button>(R.id.btn_dialog_refresh)

        // The app expiry text is built from the stored offline values alone, so the popup can open
        // without a network call.
        val cachedExpiry = appExpiryText(
            this,
            securePrefs.getString("OFFLINE_TRANS_KEY", "") ?: "",
            securePrefs.getInt("OFFLINE_DAYS", 0),
            securePrefs.getString("OFFLINE_EXP_STR", "") ?: ""
        )
        updateAccountPopup(tvAppExpire, cachedExpiry, tvPlaylistExpire, identityPrefs, this, btnRefresh)

        // The refresher takes its prefs inside an ObjectRef holder, so securePrefs is wrapped once
        // for each popup that is opened.
        val securePrefsHolder = Ref.ObjectRef<android.content.SharedPreferences>().apply { element = securePrefs }
        btnRefresh.setOnClickListener {
            // The button is disabled before the launch, so repeated presses cannot start refreshes
            // side by side. The button is passed to the refresher.
            btnRefresh.isEnabled = false
            lifecycleScope.launch(Dispatchers.IO) {
                AccountExpiryRefresher(tvAppExpire, macAddress, deviceKey, securePrefsHolder, this@MainActivity, tvPlaylistExpire, identityPrefs, btnRefresh)(this)
            }
        }
        dialog.show()
    }

    fun getPrivacyUrl(originalUrl: String, callback: (String) -> Unit) {
        // Only the exact string "yes" enables privacy mode; otherwise the URL is used as it is.
        if (getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE).getString("PRIVACY_MODE_ENABLED", "no") == "yes") {
            // With privacy mode on, the URL is resolved on the IO dispatcher and reaches the
            // callback from resolvePrivacyUrl. With it off, the callback runs at once on the
            // caller's thread.
            lifecycleScope.launch(Dispatchers.IO) { resolvePrivacyUrl(originalUrl, this@MainActivity, callback) }
        } else callback(originalUrl)
    }

    fun showAnnouncementDialog(id: String, title: String, message: String, imgUrl: String, link: String, btnOpen: String, btnLater: String) {
        // Only the title, message, link and button labels are used. The link opens through
        // ACTION_VIEW when the positive button is pressed.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(btnOpen) { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
            .setNegativeButton(btnLater, null)
            .show()
    }
}
