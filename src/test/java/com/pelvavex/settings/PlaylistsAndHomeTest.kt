/*
 * Drives the playlists screen and Home under Robolectric against the stub servers. Each test
 * starts with a licence, a random MAC address and device key in the secure preferences, running
 * stubs and a fresh WorkManager. Helpers add playlists through the real add dialog and wait for
 * the grid to grow. They click a playlist's card and then an option in the newest dialog, and they
 * read the Intent each step starts. Results are checked in shared preferences keyed by the
 * playlist id, in the channels table of the encrypted database, in toasts and in WorkManager
 * state. Other tests import directly through M3UParser or open Home with a prepared intent.
 */
package com.pelvavex.settings

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvavex.R
import com.pelvavex.TestSupport.freshWorkManager
import com.pelvavex.TestSupport.securePrefs
import com.pelvavex.TestSupport.waitUntil
import com.pelvavex.TestSupport.writeLicence
import com.pelvavex.withText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class PlaylistsAndHomeTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        writeLicence()
        // Values are random per test, so assertions read them back from the secure preferences
        // instead of using constants.
        securePrefs().edit().putString("MAC_ADDRESS", "02:00:00:00:00:${(10..99).random()}")
            .putString("DEVICE_KEY", (100000..999999).random().toString()).commit()
        StubServers.start()
        freshWorkManager()
    }

    private fun playlists(): PlaylistsActivity {
        val screen = Robolectric.buildActivity(PlaylistsActivity::class.java).setup().get()
        // The grid holds three fixed children even with no playlist saved, so three means loaded
        // but empty, and each saved playlist adds one.
        waitUntil { shadowOf(screen.mainLooper).isIdle && screen.grid().childCount >= 3 }
        return screen
    }

    private fun PlaylistsActivity.grid() = findViewById<GridLayout>(R.id.container_playlists_grid)

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun Dialog.click(text: String) {
        // Finds the view showing the text inside the dialog's window; the !! fails the test if no
        // view has it.
        window!!.decorView.withText(text)!!.performClick()
    }

    /** Adds a playlist through the add dialog, as the user would, and waits for the grid to show it. */
    private fun PlaylistsActivity.add(name: String, m3uUrl: String? = null, server: String = "", user: String = "", pass: String = "") {
        val before = grid().childCount
        findViewById<LinearLayout>(R.id.btn_add_playlist_static).performClick()
        val dialog = latestDialog()
        if (m3uUrl != null) {
            dialog.findViewById<EditText>(R.id.et_m3u_name).setText(name)
            dialog.findViewById<EditText>(R.id.et_m3u_url).setText(m3uUrl)
        } else {
            dialog.findViewById<TextView>(R.id.tab_xtream).performClick()
            dialog.findViewById<EditText>(R.id.et_xtream_name).setText(name)
            dialog.findViewById<EditText>(R.id.et_xtream_url).setText(server)
            dialog.findViewById<EditText>(R.id.et_xtream_user).setText(user)
            dialog.findViewById<EditText>(R.id.et_xtream_pass).setText(pass)
        }
        dialog.findViewById<android.widget.Button>(R.id.btn_submit_playlist).performClick()
        // The wait ends only once the grid has one more child than before, so the helper returns
        // after the new card exists.
        waitUntil { grid().childCount == before + 1 }
    }

    /**
     * The card is the parent of the text view that shows the name.
     */
    private fun PlaylistsActivity.item(name: String) = grid().withText(name)!!.parent as LinearLayout

    /**
     * Returns null when nothing was started; each call removes the intent it returns.
     */
    private fun PlaylistsActivity.startedScreen(): Intent? = shadowOf(this).nextStartedActivity

    @Test
    fun addingAnXtreamPlaylistAndConnectingImportsItAndOpensHome() {
        val screen = playlists()
        assertEquals(securePrefs().getString("MAC_ADDRESS", null), screen.findViewById<TextView>(R.id.tv_mac_address_value).text.toString())
        screen.add("Living room", server = StubServers.xtreamUrl, user = "viewer", pass = "open123")

        screen.item("Living room").performClick()
        latestDialog().click(screen.getString(R.string.btn_connect_play_caps))
        var next: Intent? = null
        // The poll keeps the intent it finds, because a second read would return null.
        waitUntil(30) { next = screen.startedScreen(); next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        val id = next!!.getStringExtra("PLAYLIST_UNIQUE_ID")!!
        // The first import stores six live channels, along with movie and series counts, under the
        // id passed to Home.
        assertEquals(6, app.getSharedPreferences("TVPLUSPRO_COUNTS_$id", Context.MODE_PRIVATE).getInt("ALL_LIVE_ID", 0))
        assertTrue(app.getSharedPreferences("TVPLUSPRO_COUNTS_MOVIES_$id", Context.MODE_PRIVATE).getInt("ALL_MOVIES_ID", 0) > 0)
        assertTrue(app.getSharedPreferences("TVPLUSPRO_COUNTS_SERIES_$id", Context.MODE_PRIVATE).getInt("ALL_SERIES_ID", 0) > 0)
        assertEquals(StubServers.getPhpUrl("viewer", "open123"), app.getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE).getString("SAVED_PLAYLIST_URL", null))

        // Back on the playlists screen the saved playlist says so; a reload applies a hidden and a renamed channel
        app.getSharedPreferences("TVPLUSPRO_SETTINGS_$id", Context.MODE_PRIVATE).edit().putString("HIDDEN_CHANNELS", "[102]").commit()
        app.getSharedPreferences("TVPLUSPRO_NAMES_$id", Context.MODE_PRIVATE).edit().putString("NAME_101", "First news").commit()
        val again = playlists()
        // Four children means the three fixed ones plus the saved playlist, which now shows the
        // connected status.
        waitUntil { again.grid().childCount == 4 }
        assertNotNull(again.grid().withText(again.getString(R.string.status_connected)))
        again.item("Living room").performClick()
        // The option text has a prefix before the reload label, so the whole string must match.
        latestDialog().click("\uD83D\uDD04 " + again.getString(R.string.btn_reload_playlist))
        waitUntil(30) { again.startedScreen() != null }
        val counts = app.getSharedPreferences("TVPLUSPRO_COUNTS_$id", Context.MODE_PRIVATE)
        // After the reload one live channel fewer is counted (5); the rename is stored as
        // custom_name on the row named News One.
        assertEquals(5, counts.getInt("ALL_LIVE_ID", 0))
        assertEquals(1, counts.getInt("COUNT_1", 0))
        val renamed = DatabaseHelper(app).getReadableDatabase(DatabaseHelper.DB_PASSWORD).use { db ->
            db.rawQuery("SELECT custom_name FROM channels WHERE playlist_id = ? AND name = ?", arrayOf(id, "News One")).use { it.moveToFirst(); it.getString(0) }
        }
        assertEquals("First news", renamed)
    }

    @Test
    fun aPlainM3uPlaylistIsDownloadedAndTypedByGroup() {
        val screen = playlists()
        screen.add("Plain list", m3uUrl = StubServers.plainM3uUrl)
        screen.item("Plain list").performClick()
        latestDialog().click(screen.getString(R.string.btn_connect_play_caps))
        var next: Intent? = null
        waitUntil(30) { next = screen.startedScreen(); next != null }
        val id = next!!.getStringExtra("PLAYLIST_UNIQUE_ID")!!
        // Distinct types of the imported rows show that group names sorted them into live, movie
        // and series.
        val types = DatabaseHelper(app).getReadableDatabase(DatabaseHelper.DB_PASSWORD).use { db ->
            db.rawQuery("SELECT DISTINCT type FROM channels WHERE playlist_id = ?", arrayOf(id)).use { c ->
                generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
            }
        }
        assertEquals(setOf("live", "movie", "series"), types)
    }

    @Test
    fun anExpiredXtreamAccountShowsTheExpiredDialog() {
        val screen = playlists()
        screen.add("Old one", server = StubServers.xtreamUrl, user = "lapsed", pass = "old123")
        screen.item("Old one").performClick()
        latestDialog().click(screen.getString(R.string.btn_connect_play_caps))
        // A lapsed account gets the expired dialog and no screen is started.
        waitUntil(20) { latestDialog().window!!.decorView.withText(screen.getString(R.string.playlist_expired_title)) != null }
        assertEquals(null, screen.startedScreen())
    }

    @Test
    fun deletingAPlaylistRemovesItFromTheServerAndTheGrid() {
        val screen = playlists()
        screen.add("To delete", server = StubServers.xtreamUrl, user = "viewer", pass = "open123")
        screen.item("To delete").performClick()
        latestDialog().click(screen.getString(R.string.btn_delete_playlist_caps))
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the confirm, the grid is back to its three fixed children, and a new screen also
        // shows three, so the server list no longer has the playlist.
        waitUntil { screen.grid().childCount == 3 }
        assertEquals(screen.getString(R.string.toast_playlist_deleted), ShadowToast.getTextOfLatestToast())
        assertEquals(3, playlists().grid().childCount)
    }

    /** Adds an Xtream playlist and connects it: the Home intent that its import ends with. */
    private fun PlaylistsActivity.connect(name: String): Intent {
        add(name, server = StubServers.xtreamUrl, user = "viewer", pass = "open123")
        item(name).performClick()
        latestDialog().click(getString(R.string.btn_connect_play_caps))
        var next: Intent? = null
        waitUntil(30) { next = startedScreen(); next != null }
        return next!!
    }

    @Test
    fun deletingTheConnectedPlaylistClearsTheSavedOne() {
        // Connecting saves the playlist as the current one before the second screen opens.
        playlists().connect("Den")
        val screen = playlists()
        waitUntil { screen.grid().childCount == 4 }
        screen.item("Den").performClick()
        latestDialog().click(screen.getString(R.string.btn_delete_playlist_caps))
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { screen.grid().childCount == 3 }
        val identity = app.getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
        // Deleting the connected playlist removes the saved URL, id and name.
        assertEquals(listOf(null, null, null), listOf("SAVED_PLAYLIST_URL", "SAVED_PLAYLIST_ID", "SAVED_PLAYLIST_NAME").map { identity.getString(it, null) })
    }

    @Test
    fun theDemoPlaylistOpensHomeAndTheStaticBoxesOpenTheirIntents() {
        val screen = playlists()
        screen.findViewById<LinearLayout>(R.id.btn_add_playlist_web).performClick()
        // The web box starts a view intent, and the chat button's intent data begins with a fixed
        // link prefix.
        assertEquals(Intent.ACTION_VIEW, screen.startedScreen()!!.action)
        screen.findViewById<android.view.View>(R.id.btn_whatsapp).performClick()
        assertTrue(screen.startedScreen()!!.data.toString().startsWith("https://wa.me/"))
        screen.findViewById<LinearLayout>(R.id.btn_demo_playlist).performClick()
        val home = screen.startedScreen()!!
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // The demo box opens Home with the fixed demo id; back from this screen starts the
        // activation screen.
        assertEquals("demo_playlist_12345", home.getStringExtra("PLAYLIST_UNIQUE_ID"))
        screen.onBackPressedDispatcher.onBackPressed()
        assertEquals(ActivationActivity::class.java.name, screen.startedScreen()!!.component!!.className)
    }

    @Test
    fun editingRenamesAPlaylistButAProtectedOneIsRefused() {
        val screen = playlists()
        screen.add("Before", server = StubServers.xtreamUrl, user = "viewer", pass = "open123")
        screen.item("Before").performClick()
        latestDialog().click(screen.getString(R.string.btn_edit_playlist))
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.et_xtream_name).setText("After")
        dialog.findViewById<android.widget.Button>(R.id.btn_submit_playlist).performClick()
        // Editing the Xtream name renames the card once the dialog is submitted.
        waitUntil { screen.grid().withText("After") != null }

        // The playlist API keeps a pin set on the server side; the app refuses to edit such a playlist
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(StubServers.apiBaseUrl + "add_playlist.php").post(
            okhttp3.FormBody.Builder().add("mac_address", securePrefs().getString("MAC_ADDRESS", "")!!)
                .add("device_key", securePrefs().getString("DEVICE_KEY", "")!!).add("playlist_name", "Locked")
                .add("playlist_url", android.util.Base64.encodeToString(StubServers.plainM3uUrl.toByteArray(), android.util.Base64.NO_WRAP))
                .add("playlist_pin", "1234").build()).build()).execute().close()
        screen.findViewById<LinearLayout>(R.id.btn_refresh_playlists).performClick()
        waitUntil { screen.grid().withText("Locked") != null }
        screen.item("Locked").performClick()
        latestDialog().click(screen.getString(R.string.btn_edit_playlist))
        assertEquals(screen.getString(R.string.toast_playlist_protected), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUnreachablePlaylistIsReportedByToast() {
        val screen = playlists()
        screen.add("Nowhere", m3uUrl = "http://127.0.0.1:9/list.m3u")
        screen.item("Nowhere").performClick()
        latestDialog().click(screen.getString(R.string.btn_connect_play_caps))
        // The address cannot be reached, so the connect ends in a toast that begins with "Error:",
        // and no screen starts.
        waitUntil(30) { ShadowToast.getTextOfLatestToast()?.startsWith("Error:") == true }
        assertEquals(null, screen.startedScreen())
    }

    /** Imports [url] into the saved playlist [id], as the first-time load and the reloads do. */
    private fun import(url: String, id: String) {
        // The id is saved before parsing, so the rows are stored under it.
        app.getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE).edit().putString("SAVED_PLAYLIST_ID", id).commit()
        var done = false
        M3UParser.parseAndSave(app, url, {}) { _, _, _ -> done = true }
        waitUntil(30) { done }
    }

    /**
     * The type parameter goes to LIKE, so the default "%" counts rows of every type.
     */
    private fun rows(id: String, type: String = "%") = DatabaseHelper(app).getReadableDatabase(DatabaseHelper.DB_PASSWORD).use { db ->
        db.rawQuery("SELECT COUNT(*) FROM channels WHERE playlist_id = ? AND type LIKE ?", arrayOf(id, type)).use { it.moveToFirst(); it.getInt(0) }
    }

    @Test
    fun aReloadThatCannotReachTheServerKeepsThePlaylistsChannels() {
        import(StubServers.plainM3uUrl, "7_kept")
        val stored = rows("7_kept")
        assertTrue(stored > 0)
        import("http://127.0.0.1:9/list.m3u", "7_kept")
        assertEquals(stored, rows("7_kept"))
        import("http://127.0.0.1:9/get.php?username=viewer&password=open123", "7_kept")
        assertEquals(stored, rows("7_kept"))
        // A reload that reaches the server replaces the rows
        import(StubServers.plainM3uUrl, "7_kept")
        // A reload that succeeds replaces the rows with the same content, so the count is again
        // the stored one.
        assertEquals(stored, rows("7_kept"))
    }

    @Test
    fun leavingThePlaylistsScreenWhileItsStoredDataIsCheckedKeepsTheDatabase() {
        val playlist = PlaylistItem(id = "4", playlist_name = "Kept", playlist_url = StubServers.plainM3uUrl)
        // Rows are stored under the playlist id, an underscore and the hashCode of its name, and
        // the test checks that rows under this id survive.
        val id = "4_${"Kept".hashCode()}"
        import(StubServers.plainM3uUrl, id)
        val controller = Robolectric.buildActivity(PlaylistsActivity::class.java).setup()
        controller.get().handlePlaylistConnection(playlist, app.getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE))
        controller.pause().stop().destroy()
        // The sleep and idle let work that is still running after destroy finish before the rows
        // are counted.
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(rows(id) > 0)
    }

    @Test
    fun anXtreamAccountThatRefusesTheLoginCountsAsExpired() = kotlinx.coroutines.runBlocking {
        val screen = playlists()
        assertEquals(true, screen.checkIfXtreamExpired(StubServers.getPhpUrl("viewer", "wrong")))
    }

    @Test
    fun theBannerIsShown() {
        val screen = playlists()
        // The banner starts hidden or loads later, so the test waits until it is visible.
        waitUntil { screen.findViewById<android.view.View>(R.id.layout_banner_wrapper).visibility == android.view.View.VISIBLE }
    }

    /** Home on an imported Xtream playlist, as the playlists screen leaves it. */
    private fun home(url: String = StubServers.getPhpUrl("viewer", "open123"), id: String = "7_home", sync: Boolean = false): MainActivity {
        // Saves the identity and passes the same URL and id as extras, the state the playlists
        // screen leaves; sync sets NEEDS_BACKGROUND_SYNC.
        app.getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE).edit()
            .putString("SAVED_PLAYLIST_URL", url).putString("SAVED_PLAYLIST_ID", id).commit()
        val intent = Intent(app, MainActivity::class.java).putExtra("PLAYLIST_URL", url).putExtra("PLAYLIST_UNIQUE_ID", id)
            .putExtra("NEEDS_BACKGROUND_SYNC", sync)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun homeShowsThePlaylistExpiryAndTheAccountPopup() {
        val screen = home()
        val label = screen.findViewById<TextView>(R.id.tv_main_playlist_expire)
        // The expiry label fills in once the account reply arrives, so the test waits for it.
        waitUntil { label.text.startsWith("Expires: 2035") }

        screen.findViewById<android.view.View>(R.id.btn_account).performClick()
        val popup = latestDialog()
        assertEquals(securePrefs().getString("MAC_ADDRESS", null), popup.findViewById<TextView>(R.id.tv_dialog_mac_address).text.toString())
        // The popup shows 30 days of app licence left.
        assertEquals(screen.getString(R.string.status_days, 30), popup.findViewById<TextView>(R.id.tv_dialog_app_expire).text.toString())
        assertTrue(popup.findViewById<TextView>(R.id.tv_dialog_playlist_expire).text.startsWith("2035"))

        // The licence server cannot be reached: the cached state stays and the button comes back
        val refresh = popup.findViewById<android.widget.Button>(R.id.btn_dialog_refresh)
        refresh.performClick()
        waitUntil(20) { refresh.isEnabled }
        // The refresh fails, the button is enabled again, and the cached offline days stay at 30.
        assertEquals(30, securePrefs().getInt("OFFLINE_DAYS", 0))
    }

    @Test
    fun homeUpdatesCategoriesInTheBackgroundAndStampsTheUpdate() {
        val screen = home()
        // Home starts updating at once, then shows the success toast, stamps LAST_AUTO_UPDATE_TIME
        // and stores three live categories.
        assertTrue(screen.isUpdating)
        waitUntil(30) { !screen.isUpdating }
        assertEquals(screen.getString(R.string.toast_update_success), ShadowToast.getTextOfLatestToast())
        assertTrue(app.getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE).getLong("LAST_AUTO_UPDATE_TIME", 0) > 0)
        assertEquals(3, rows("7_home", "live_category"))
    }

    @Test
    fun aPasswordWithURLReservedCharactersStillUpdatesTheCategories() {
        // The password contains URL-reserved characters, so the update only succeeds if they are
        // encoded in the request.
        val screen = home(StubServers.getPhpUrl("guest", "a&b#1"), "9_guest")
        waitUntil(30) { !screen.isUpdating }
        assertEquals(screen.getString(R.string.toast_update_success), ShadowToast.getTextOfLatestToast())
        assertEquals(3, rows("9_guest", "live_category"))
    }

    @Test
    fun aCategoryUpdateThatCannotReachTheServerKeepsTheCategoriesAndRetries() {
        val first = home()
        waitUntil(30) { !first.isUpdating }
        // This second Home reuses id 7_home with an unreachable URL and asks for a background
        // sync.
        home("http://127.0.0.1:9/get.php?username=viewer&password=open123", sync = true)
        val work = androidx.work.WorkManager.getInstance(app)
        // Waits until both sync jobs are finished, or enqueued again after at least one attempt,
        // meaning a retry is scheduled.
        waitUntil(30) { work.getWorkInfosByTag(DataSyncWorker::class.java.name).get().let { infos -> infos.size == 2 && infos.all { it.state.isFinished || it.state == androidx.work.WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 } } }
        // The three categories from the first update are still there.
        assertEquals(3, rows("7_home", "live_category"))
        // Cancelling stops the pending retries from running into later tests.
        work.cancelAllWork()
    }

    @Test
    fun homeOpenedStraightAfterAnImportDoesNotUpdateAgain() {
        val home = playlists().connect("Den")
        // The Home intent from a fresh import does not start another update.
        assertFalse(Robolectric.buildActivity(MainActivity::class.java, home).setup().get().isUpdating)
    }

    @Test
    fun homeReloadsThePlaylistChangesItAndExits() {
        val screen = home()
        screen.findViewById<android.view.View>(R.id.btn_reload).performClick()
        var next: Intent? = null
        // Reload ends by starting Home again and stamping LAST_SYNC_TIME in this playlist's sync
        // preferences.
        waitUntil(30) { next = shadowOf(screen).nextStartedActivity; next?.component?.className == MainActivity::class.java.name }
        assertTrue(app.getSharedPreferences("TVPLUSPRO_SYNC_PREFS_7_home", Context.MODE_PRIVATE).getLong("LAST_SYNC_TIME", 0) > 0)

        val again = home()
        again.findViewById<android.view.View>(R.id.btn_change_playlist).performClick()
        // Change playlist starts the playlists screen, and exit finishes Home.
        assertEquals(PlaylistsActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        again.findViewById<android.view.View>(R.id.btn_exit).performClick()
        assertTrue(again.isFinishing)
    }
}
