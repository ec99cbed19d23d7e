/*
 * Robolectric tests that drive the settings screen through real clicks and dialogs, then check the
 * database rows, shared preferences and toasts it leaves behind. Before each test, setUp stores a
 * licence, a fresh WorkManager, the device's MAC and key, and p1 as the saved playlist, so every
 * action applies to playlist p1. Work that may finish later is awaited by polling waitUntil on the
 * latest toast or dialog, not asserted at once. Two tests use HTTP: one starts StubServers and
 * reads back what the subscribe endpoint recorded, the other runs its own loopback server.
 */
package com.pelvavex.settings

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.widget.EditText
import android.widget.TextView
import com.pelvavex.R
import com.pelvavex.TestSupport.freshWorkManager
import com.pelvavex.TestSupport.securePrefs
import com.pelvavex.TestSupport.waitUntil
import com.pelvavex.TestSupport.writeLicence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * A getter, not a stored value, so each access reads the application of the sandbox the
     * current test runs in.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The global settings file. Per-playlist settings live in a file named with the playlist id
     * appended, such as TVPLUSPRO_SETTINGS_p1.
     */
    private val settings get() = app.getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        writeLicence()
        freshWorkManager()
        securePrefs().edit().putString("MAC_ADDRESS", "02:00:00:00:00:01").putString("DEVICE_KEY", "123456").commit()
        // Makes p1 the active playlist: clearing history and hiding categories act on p1's rows,
        // and the hidden list is written to the p1 settings file.
        app.getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE).edit().putString("SAVED_PLAYLIST_ID", "p1").commit()
    }

    /**
     * A new activity on every call, taken through setup's full create, start and resume sequence,
     * so it reads the preferences as they are when it is called.
     */
    private fun screen() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun click(screen: SettingsActivity, id: Int) = screen.findViewById<android.view.View>(id).performClick()

    /**
     * Returns whichever dialog was shown last, so call it after the click that opens the dialog
     * you want.
     */
    private fun latest(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Returns column 0 of the first row as an Int, which suits a single-row COUNT(*). Both the
     * database and the cursor are closed by use after each call.
     */
    private fun rows(sql: String, vararg args: String) = DatabaseHelper(app).getReadableDatabase(DatabaseHelper.DB_PASSWORD).use { db ->
        db.rawQuery(sql, arrayOf(*args)).use { it.moveToFirst(); it.getInt(0) }
    }

    @Test
    fun clearingHistoryRemovesTheActivePlaylistsRowsOfThatKind() {
        // Three rows: p1 live, p1 movie and p2 live. Clearing live history for p1 drops the count
        // from 3 to 2. Clearing movies then leaves only the p2 row, so other playlists stay
        // untouched.
        DatabaseHelper(app).getWritableDatabase(DatabaseHelper.DB_PASSWORD).use { db ->
            for ((type, playlist) in listOf("live_category" to "p1", "movie_category" to "p1", "live_category" to "p2")) {
                db.insert("history", null, ContentValues().apply { put("name", "x"); put("url", "u"); put("type", type); put("playlist_id", playlist) })
            }
        }
        val screen = screen()
        // The MAC shown on screen must be the one setUp stored in secure prefs.
        assertEquals("02:00:00:00:00:01", screen.findViewById<TextView>(R.id.tv_settings_mac).text.toString())
        click(screen, R.id.btn_clear_history_channels)
        waitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.toast_live_history_cleared) }
        assertEquals(2, rows("SELECT COUNT(*) FROM history"))
        click(screen, R.id.btn_clear_history_movies)
        waitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.toast_movies_history_cleared) }
        assertEquals(1, rows("SELECT COUNT(*) FROM history WHERE playlist_id = ?", "p2"))
        assertEquals(1, rows("SELECT COUNT(*) FROM history"))
    }

    @Test
    fun hiddenLiveCategoriesAreSavedWhereLiveReadsThem() {
        // Two p1 channels whose url column holds 1 and 2. The assertion expects the second one's
        // value, saved as a one-item JSON array.
        DatabaseHelper(app).getWritableDatabase(DatabaseHelper.DB_PASSWORD).use { db ->
            for ((id, name) in listOf("1" to "News", "2" to "Sports")) {
                db.insert("channels", null, ContentValues().apply {
                    put("name", name); put("url", id); put("category", "live_category"); put("type", "live_category"); put("playlist_id", "p1")
                })
            }
        }
        val screen = screen()
        click(screen, R.id.btn_hide_live_categories)
        // Waits until the dialog's list has loaded both entries before picking one.
        waitUntil { latest().listView?.adapter?.count == 2 }
        shadowOf(latest()).clickOnItem(1)
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the positive button posted to the main thread before the preference is
        // read.
        ShadowLooper.idleMainLooper()
        // The value must be the JSON array text under HIDDEN_CATEGORIES_LIVE in the p1 file, which
        // is where the assertion says live screens read it.
        assertEquals("[\"2\"]", app.getSharedPreferences("TVPLUSPRO_SETTINGS_p1", Context.MODE_PRIVATE).getString("HIDDEN_CATEGORIES_LIVE", null))
    }

    @Test
    fun resettingTheParentalPinDeletesIt() {
        settings.edit().putString("PARENTAL_PIN", "1234").commit()
        val screen = screen()
        click(screen, R.id.btn_parental_control)
        // With a PIN set, the positive button confirms the reset.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The key must be removed, not just blanked.
        assertFalse(settings.contains("PARENTAL_PIN"))
        assertEquals(screen.getString(R.string.toast_parental_passwords_deleted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theNewsletterRefusesABadEmailAndSendsAGoodOneToTheWebhook() {
        // Started before the screen so the subscribe request has somewhere to go. The test later
        // reads what was recorded from the same subscribe URL.
        StubServers.start()
        val screen = screen()
        click(screen, R.id.btn_join_us)
        val dialog = latest()
        // The dialog's EditText is found by searching its view tree.
        val field = findEditText(dialog.window!!.decorView)
        field.setText("not-an-email")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A bad address is refused with a toast that is checked at once, without waiting.
        assertEquals(screen.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast())

        // nanoTime makes the address unique, so a match in the recorded body can only come from
        // this run.
        val email = "viewer${System.nanoTime()}@mail.example"
        field.setText(email)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Passes an explicit limit of 20 to waitUntil, since this wait covers an HTTP round trip.
        waitUntil(20) { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.subscribed_success) }
        val recorded = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url("https://newsletter.example/subscribe").build()).execute().use { it.body!!.string() }
        // The body itself is the failure message, so a miss prints what was recorded.
        assertTrue(recorded, recorded.contains(email))
    }

    /**
     * Depth-first search. A leaf that is not an EditText throws. In a group, runCatching turns a
     * child's throw into null so the next child is tried, and firstNotNullOf throws if no child
     * yields one, which moves the search up to the parent.
     */
    private fun findEditText(view: android.view.View): EditText = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOf { runCatching { findEditText(view.getChildAt(it)) }.getOrNull() }
        else -> throw NoSuchElementException()
    }

    @Test
    fun choicesAreSavedUnderTheKeysAndValuesTheirReadersExpect() {
        val screen = screen()
        click(screen, R.id.btn_live_stream_format)
        shadowOf(latest()).clickOnItem(1)
        // The second choice in the format list must be saved as m3u8 under STREAM_FORMAT.
        assertEquals("m3u8", settings.getString("STREAM_FORMAT", null))
    }

    @Test
    fun aNewLanguageRecreatesTheScreensInIt() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Pausing leaves the home screen behind settings, as it would be when the user opens
        // settings from it.
        home.pause()
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        click(controller.get(), R.id.btn_change_language)
        shadowOf(latest()).clickOnItem(1)
        // Lets the language change and the recreation it triggers run before the checks.
        ShadowLooper.idleMainLooper()
        assertEquals("de", settings.getString("APP_LANGUAGE", null))
        assertEquals("de", controller.get().resources.configuration.locales[0].language)

        // A screen behind comes back in the new language too
        val before = home.get()
        home.resume()
        ShadowLooper.idleMainLooper()
        // The home screen must be a new instance, so it was rebuilt on resume rather than reused.
        assertTrue(before !== home.get())
        assertEquals("de", home.get().resources.configuration.locales[0].language)
    }

    @Test
    fun imagesLoadedByGlideCarryTheModulesUserAgent() {
        val agents = java.util.concurrent.LinkedBlockingQueue<String>()
        // Port 0 picks a free port on loopback. The handler only records the User-Agent, then
        // answers 404 with no body (length -1).
        val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/logo.png") { exchange ->
            agents.add(exchange.requestHeaders.getFirst("User-Agent"))
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
        }
        server.start()
        try {
            // submit starts the load without blocking. A failed image is fine because only the
            // request header matters.
            com.bumptech.glide.Glide.with(app).load("http://127.0.0.1:${server.address.port}/logo.png").submit()
            waitUntil { agents.isNotEmpty() }
            assertEquals("TVPlusPro", agents.poll())
        } finally {
            // Stops at once (delay 0) even when an assertion fails.
            server.stop(0)
        }
    }
}
