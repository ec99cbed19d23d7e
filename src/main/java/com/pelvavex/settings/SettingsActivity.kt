/*
 * Most options go through choose, which saves a string value under a key in the shared
 * TVPLUSPRO_SETTINGS file that other screens read. For example, PRIVACY_MODE_ENABLED is read by
 * MainActivity.getPrivacyUrl and AUTO_UPDATE_MODE by its auto-update check. Hidden categories are
 * kept per playlist instead, in a prefs file named after the saved playlist id. showHideCategories
 * reads the categories and the stored JSON list on IO and passes both to the main thread. The
 * category dialog edits that list in memory until Save writes it back. History clearing runs
 * through onClick on IO, and the newsletter dialog checks the address before the request is sent
 * on IO.
 */
package com.pelvavex.settings

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import android.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.pelvavex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import unnamed.Category

/**
 * Settings: watch history, hidden categories, the parental PIN, the newsletter, and the choices
 * the other screens read from TVPLUSPRO_SETTINGS.
 */
class SettingsActivity : BaseActivity() {

    companion object {
        /**
         * The address that sendEmailToWebhook receives when the newsletter form is submitted.
         */
        private const val WEBHOOK_URL = "https://newsletter.example/subscribe"

        // Language codes of BaseActivity's supported set, with their names
        private val LANGUAGES = listOf(
            "en" to R.string.lang_english, "de" to R.string.lang_german, "fr" to R.string.lang_french,
            "ar" to R.string.lang_arabic, "tr" to R.string.lang_turkish, "es" to R.string.lang_spanish,
            "pl" to R.string.lang_polish, "it" to R.string.lang_italian, "nl" to R.string.lang_dutch,
            "ru" to R.string.lang_russian, "zh" to R.string.lang_mandarin_chinese, "hi" to R.string.lang_hindi,
            "ko" to R.string.lang_korean, "bn" to R.string.lang_bengali, "pt" to R.string.lang_portuguese,
            "ur" to R.string.lang_urdu, "id" to R.string.lang_indonesian, "ja" to R.string.lang_japanese,
            "ha" to R.string.lang_hausa, "pa" to R.string.lang_punjabi, "sr" to R.string.lang_serbian,
            "sq" to R.string.lang_albanian, "sl" to R.string.lang_slovenian, "bg" to R.string.lang_bulgarian,
            "uk" to R.string.lang_ukrainian
        )
    }

    /**
     * Read again on every access, so it always follows the playlist currently saved in the
     * identity prefs.
     */
    val activePlaylistId: String
        get() = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE).getString("SAVED_PLAYLIST_ID", "") ?: ""

    /**
     * A getter, so every access asks M3UParser for the client that matches the current privacy
     * setting.
     */
    val httpClient: OkHttpClient get() = M3UParser.getPrivacyEnabledHttpClient(this)

    /**
     * Lazy, so the settings file is opened on first use. It is the same file that MainActivity
     * reads for privacy mode and auto-update.
     */
    private val settings by lazy { getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.hide()

        // MAC_ADDRESS and DEVICE_KEY come from securePrefs, the same keys the account popup in
        // MainActivity shows.
        findViewById<TextView>(R.id.tv_settings_mac).text = securePrefs.getString("MAC_ADDRESS", "")
        findViewById<TextView>(R.id.tv_settings_key).text = securePrefs.getString("DEVICE_KEY", "")

        // Each history action runs inside lifecycleScope on the IO dispatcher, so it is cancelled
        // if this screen is destroyed first.
        onClick(R.id.btn_clear_history_channels) { clearLiveHistoryAndNotify() }
        onClick(R.id.btn_clear_history_movies) { clearVodHistory() }
        onClick(R.id.btn_clear_history_series) { clearSeriesHistory() }
        findViewById<View>(R.id.btn_hide_live_categories).setOnClickListener {
            // The first argument is matched against the type column of channels. The key names the
            // JSON list of hidden ids for that kind of content.
            showHideCategories("live_category", "HIDDEN_CATEGORIES_LIVE", R.string.hide_live_categories)
        }
        findViewById<View>(R.id.btn_hide_vod_categories).setOnClickListener {
            showHideCategories("movie_category", "HIDDEN_CATEGORIES_MOVIES", R.string.hide_vod_categories)
        }
        findViewById<View>(R.id.btn_hide_series_categories).setOnClickListener {
            showHideCategories("series_category", "HIDDEN_CATEGORIES_SERIES", R.string.hide_series_categories)
        }
        findViewById<View>(R.id.btn_parental_control).setOnClickListener { confirmParentalReset() }
        findViewById<LinearLayout>(R.id.btn_join_us).setOnClickListener { showNewsletterDialog() }

        findViewById<View>(R.id.btn_privacy_mode).setOnClickListener {
            // "yes" and "no" are the exact strings MainActivity.getPrivacyUrl compares against,
            // and only "yes" enables the mode.
            choose(R.string.privacy_mode, "PRIVACY_MODE_ENABLED", "no", listOf("yes" to R.string.yes, "no" to R.string.no))
        }
        findViewById<View>(R.id.btn_change_language).setOnClickListener {
            // When nothing is stored, the device language is the default. If that language is not
            // in LANGUAGES, no entry is preselected. recreate rebuilds this screen after the new
            // code is saved.
            choose(R.string.select_language, "APP_LANGUAGE", Locale.getDefault().language, LANGUAGES) { recreate() }
        }
        findViewById<View>(R.id.btn_time_format).setOnClickListener {
            choose(R.string.time_format, "TIME_FORMAT", "12", listOf("12" to R.string.format_12_hours, "24" to R.string.format_24_hours))
        }
        findViewById<View>(R.id.btn_live_stream_format).setOnClickListener {
            choose(R.string.live_stream_format, "STREAM_FORMAT", "ts", listOf("ts" to R.string.format_ts, "m3u8" to R.string.format_m3u8))
        }
        findViewById<View>(R.id.btn_external_players).setOnClickListener {
            choose(R.string.external_players, "EXTERNAL_PLAYER_PREF", "default",
                listOf("default" to R.string.player_default, "vlc" to R.string.player_vlc, "mx" to R.string.player_mx))
        }
        findViewById<View>(R.id.btn_epg_settings).setOnClickListener {
            choose(R.string.select_player_engine, "SAVED_CATCHUP_ENGINE", "SMART",
                listOf("SMART" to R.string.engine_smart, "FHD" to R.string.engine_fhd_only, "4K" to R.string.engine_4k_only,
                    "8K" to R.string.engine_8k_only, "MX" to R.string.engine_mx_player))
        }
        findViewById<View>(R.id.btn_live_channel_sort).setOnClickListener {
            choose(R.string.category_order, "GLOBAL_CATEGORY_ORDER", "added",
                listOf("added" to R.string.order_by_added, "a_z" to R.string.order_by_a_z, "z_a" to R.string.order_by_z_a))
        }
        // The three values match the cases in MainActivity.isAutoUpdateDue: 0, 24 or 48 hours.
        findViewById<View>(R.id.btn_automatic).setOnClickListener {
            choose(R.string.auto_update, "AUTO_UPDATE_MODE", "everyday",
                listOf("everytime" to R.string.everytime, "everyday" to R.string.everyday, "after_2_days" to R.string.after_2_days))
        }
    }

    /**
     * Runs the given suspend block on the IO dispatcher each time the view is clicked.
     */
    private fun onClick(id: Int, work: suspend SettingsActivity.() -> Unit) {
        findViewById<View>(id).setOnClickListener { lifecycleScope.launch(Dispatchers.IO) { work() } }
    }

    /** One choice of several, saved under the key and value its readers expect. */
    private fun choose(title: Int, key: String, default: String, options: List<Pair<String, Int>>, afterSave: () -> Unit = {}) {
        // The index of the stored value, or of the default when nothing is stored. Example: with
        // STREAM_FORMAT unset, "ts" gives index 0. A stored value that is not among the options
        // gives -1, and then no item is checked.
        val current = options.indexOfFirst { it.first == (settings.getString(key, default) ?: default) }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(options.map { getString(it.second) }.toTypedArray(), current) { dialog, which ->
                settings.edit().putString(key, options[which].first).commit()
                // The value is committed before the dialog closes, so it is already stored when
                // afterSave runs, for example before recreate.
                dialog.dismiss()
                afterSave()
            }
            .show()
    }

    /** Loads the playlist's categories of one type, then the checklist of the hidden ones. */
    private fun showHideCategories(type: String, prefKey: String, title: Int) {
        // This dialog is shown on the main thread before the query starts and is handed to the
        // follow-up step together with the results.
        val loadingDialog = AlertDialog.Builder(this).setMessage(R.string.dialog_loading_text).show()
        // The file name ends with the active playlist id, so each playlist keeps its own hidden
        // lists.
        val settingsPrefs = getSharedPreferences("TVPLUSPRO_SETTINGS_$activePlaylistId", Context.MODE_PRIVATE)
        lifecycleScope.launch(Dispatchers.IO) {
            // generateSequence is lazy, so toList must run inside both use blocks. Outside them,
            // the cursor and the database would already be closed.
            val categories = DatabaseHelper(this@SettingsActivity).getReadableDatabase(DatabaseHelper.DB_PASSWORD).use { db ->
                db.rawQuery("SELECT url, name FROM channels WHERE type = ? AND playlist_id = ?", arrayOf(type, activePlaylistId)).use { cursor ->
                    generateSequence { if (cursor.moveToNext()) Category(cursor.getString(0), cursor.getString(1)) else null }.toList()
                }
            }
            // A missing key gives "[]", which parses to an empty list. The list has to be mutable
            // because the checklist adds and removes ids in place.
            val hiddenList: MutableList<String> = Gson().fromJson(settingsPrefs.getString(prefKey, "[]"), HiddenListTypeToken().type)
            // The dialogs have to be built on the main thread, so only the data reading stays on
            // IO.
            withContext(Dispatchers.Main) {
                showHideCategoriesAfterLoad(loadingDialog, categories, hiddenList, prefKey, getString(title), settingsPrefs)
            }
        }
    }

    /**
     * A box starts checked when the category's id is in hiddenList. Each tick or untick changes
     * that list in memory. Only Save writes it to settingsPrefs as JSON; Cancel stores nothing.
     */
    fun buildAndShowHideCategoriesDialog(
        categories: List<Category>,
        hiddenList: MutableList<String>,
        prefKey: String,
        titleText: String,
        settingsPrefs: SharedPreferences
    ) {
        AlertDialog.Builder(this)
            .setTitle(titleText)
            .setMultiChoiceItems(
                categories.map { it.category_name }.toTypedArray(),
                categories.map { hiddenList.contains(it.category_id) }.toBooleanArray()
            ) { _, which, checked ->
                val id = categories[which].category_id
                // add and remove change the list that Save serializes, so it holds the ids that
                // are hidden when Save is pressed.
                if (checked) hiddenList.add(id) else hiddenList.remove(id)
            }
            .setPositiveButton(R.string.btn_save) { _, _ ->
                settingsPrefs.edit().putString(prefKey, Gson().toJson(hiddenList)).commit()
                Toast.makeText(this, getString(R.string.saved_successfully), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    /**
     * Yes removes PARENTAL_PIN from the settings, and No leaves it as it is.
     */
    private fun confirmParentalReset() {
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_reset_password)
            .setMessage(R.string.dialog_reset_parental_msg)
            .setPositiveButton(R.string.btn_yes) { _, _ ->
                settings.edit().remove("PARENTAL_PIN").commit()
                Toast.makeText(this, getString(R.string.toast_parental_passwords_deleted), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.btn_no, null)
            .show()
    }

    /**
     * The positive button gets no listener when it is built, and its own listener is set after
     * show. This way an invalid address keeps the dialog open instead of closing it on every
     * press.
     */
    private fun showNewsletterDialog() {
        val emailField = EditText(this).apply { hint = getString(R.string.your_email_address) }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.join_our_newsletter)
            .setView(emailField)
            .setPositiveButton(R.string.subscribe, null)
            .show()
        // getButton returns the button only after show has built the dialog, which is why this
        // line follows show.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val email = emailField.text.toString().trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The progress dialog and the form are both passed to sendEmailToWebhook, which runs
            // on IO with the address that passed the check.
            val progressDialog = AlertDialog.Builder(this).setMessage(R.string.subscribing_progress).show()
            lifecycleScope.launch(Dispatchers.IO) { sendEmailToWebhook(WEBHOOK_URL, email, progressDialog, dialog) }
        }
    }
}
