/*
 * Robolectric tests that drive the live TV screens against local stub servers, acting as a user
 * would and checking what is shown and played. Each test writes a licence, starts the stubs and
 * seeds the global settings and identity preferences so that the saved playlist is the Xtream
 * stub's. Most tests then import that playlist through M3UParser and open LiveActivity with
 * live(). Per-playlist preference files, named with pid, set hidden, renamed and ordered entries
 * before the screen loads. Assertions wait on the activity's public state and on
 * XtreamStub.requests, and closePlayers runs after every test; the last tests call the screen's
 * helpers directly.
 */
package com.pelvavex.live

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import com.pelvavex.R
import com.pelvavex.TestSupport.closePlayers
import com.pelvavex.TestSupport.play
import com.pelvavex.TestSupport.waitUntil
import com.pelvavex.TestSupport.writeLicence
import com.pelvavex.playerView
import com.pelvavex.settings.M3UParser
import com.pelvavex.settings.MainActivity
import com.pelvavex.withText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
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
import stubs.XtreamStub

@RunWith(RobolectricTestRunner::class)
class LiveTest {

    /**
     * A getter, so the application is fetched each time it is used rather than once when the test
     * object is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Built from the same two path parts that stream() puts into every channel URL, so imported
     * channels resolve to stream(id).
     */
    private val playlistUrl = StubServers.getPhpUrl("viewer", "open123")
    /**
     * Must equal SAVED_PLAYLIST_ID below, because the screens read files such as
     * TVPLUSPRO_SETTINGS_$pid, and preferences written under another id would be ignored.
     */
    private val pid = "7_live"
    /**
     * Assigned only in live(), so a test must call live() before it uses controller to pause or
     * resume.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<LiveActivity>

    /**
     * Its hashCode is the key for hidden and renamed channels, so it must match the URL the parser
     * saves character for character.
     */
    private fun stream(id: Int) = "${StubServers.xtreamUrl}/viewer/open123/$id"
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        writeLicence()
        StubServers.start()
        // PRIVACY_MODE_ENABLED is "no" and the time format is 24-hour, and LAST_AUTO_UPDATE_TIME
        // is stamped with the current time. commit() rather than apply() writes these
        // synchronously, before any screen reads them.
        prefs("TVPLUSPRO_SETTINGS").edit().putString("PRIVACY_MODE_ENABLED", "no").putString("TIME_FORMAT", "24")
            .putLong("LAST_AUTO_UPDATE_TIME", System.currentTimeMillis()).commit()
        // Points the app at the stub's playlist under pid. The demo tests overwrite both keys
        // before they open the screen.
        prefs("TVPLUSPRO_IDENTITY_PREFS").edit().putString("SAVED_PLAYLIST_URL", playlistUrl).putString("SAVED_PLAYLIST_ID", pid).commit()
    }

    @After
    fun tearDown() = closePlayers()

    /** The Xtream stand-in's playlist imported as the playlists screen does, then the live screen with its channels shown. */
    private fun live(): LiveActivity {
        var done = false
        // The import runs asynchronously; the screen is only opened after the completion callback
        // has fired, with a longer 30-unit wait.
        M3UParser.parseAndSave(app, playlistUrl, {}) { _, _, _ -> done = true }
        waitUntil(30) { done }
        controller = play(LiveActivity::class.java)
        val screen = controller.get()
        // Waits on both the data and the grid's child views, because the channel list can be
        // filled before the grid has laid out any rows.
        waitUntil { screen.currentDisplayedChannels.isNotEmpty() && screen.gridChannels.childCount > 0 }
        return screen
    }

    private fun LiveActivity.names() = currentDisplayedChannels.map { it.name }

    /** Opens a category as the user does: its row, then "Open" in its options. */
    private fun LiveActivity.open(name: String) {
        // Scans the row views for one that contains the text; first() throws if no row matches, so
        // the category must already be listed.
        val row = (0 until listCategories.childCount).map { listCategories.getChildAt(it) }.first { it.withText(name) != null }
        row.performClick()
        val options = (ShadowDialog.getLatestDialog() as Dialog).window!!.decorView
        // The option text sits inside a clickable row, so the click goes to the text view's
        // parent.
        waitUntil { options.withText(getString(R.string.category_option_play)) != null }
        (options.withText(getString(R.string.category_option_play))!!.parent as android.view.View).performClick()
    }

    @Test
    fun homeOpensLiveWithCategoriesCountedOrderedAndHiddenDropped() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<android.view.View>(R.id.btn_live).performClick()
        // The next activity is only recorded by Robolectric, not launched, so the screen is built
        // separately through live().
        assertEquals(LiveActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // Hides category "2" and orders "3" before "1". The fixed All, Favourites and Add group
        // entries stay first, so Kids (3) comes before News (1) and category 2 is dropped.
        prefs("TVPLUSPRO_SETTINGS_$pid").edit().putString("HIDDEN_CATEGORIES_LIVE", "[\"2\"]").commit()
        prefs("TVPLUSPRO_ORDERS_$pid").edit().putString("ORDER_CATEGORIES_LIVE", "[\"3\",\"1\"]").commit()
        val screen = live()
        assertEquals(listOf("All", "Favourites", "Add group", "Kids", "News"), screen.categoriesList.map { it.category_name })
        // All counts 6 while Kids and News hold 2 each, so the two channels of the hidden category
        // are still counted in All.
        assertEquals(listOf(6, 0, 0, 2, 2), screen.categoriesList.map { it.channelCount })
        // Row views are created after the list data is set, so the wait comes before any row is
        // read.
        waitUntil { screen.listCategories.childCount == 5 }
        assertEquals("6", screen.listCategories.getChildAt(0).findViewById<TextView>(R.id.tv_category_count).text.toString())
        // The first load opens the first regular category
        assertEquals(listOf("Little Stars", "Cartoon Bay"), screen.names())

        screen.findViewById<TextView>(R.id.nav_home).performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Checks the flag bit by masking, so the presence of other flags does not matter.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        screen.findViewById<TextView>(R.id.nav_movies).performClick()
        assertEquals(com.pelvavex.movies.MoviesActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun aCategorysChannelsComeWithHiddenRenamedAndOrderedApplied() {
        // Hidden channels are stored as a JSON array of URL hash codes; here that is channel 102.
        prefs("TVPLUSPRO_SETTINGS_$pid").edit().putString("HIDDEN_CHANNELS", "[${stream(102).hashCode()}]").commit()
        // Channel 201 is renamed through a NAME_ key built from its URL hash.
        prefs("TVPLUSPRO_NAMES_$pid").edit().putString("NAME_${stream(201).hashCode()}", "Field One").commit()
        // Order for the All category: 301 first, then 101, and every other channel after them in
        // its imported order.
        prefs("TVPLUSPRO_ORDERS_$pid").edit().putString("ORDER_LIVE_ALL_LIVE_ID", "[\"${stream(301)}\",\"${stream(101)}\"]").commit()
        val screen = live()
        screen.open("All")
        waitUntil { screen.currentCategoryId == "ALL_LIVE_ID" && screen.currentDisplayedChannels.size == 5 }
        // Six channels less the hidden 102 leaves five. Little Stars (301) and News One (101) come
        // first, then Field One (201 under its new name) and the rest.
        assertEquals(listOf("Little Stars", "News One", "Field One", "Track and Court", "Cartoon Bay"), screen.names())
        waitUntil { screen.gridChannels.getChildAt(0)?.findViewById<TextView>(R.id.tv_channel_name)?.text == "Little Stars" }
    }

    @Test
    fun aFocusedChannelPlaysInThePreviewAsHlsWhenChosenWithItsGuide() {
        // With format m3u8 the preview must request the stream with a .m3u8 suffix, which is
        // checked below.
        prefs("TVPLUSPRO_SETTINGS").edit().putString("STREAM_FORMAT", "m3u8").commit()
        val screen = live()
        // The log is cleared so the request checked next can only come from the focus change.
        XtreamStub.requests.clear()
        // Child 1 of the News category is World Report. Focusing it, without a click, is enough to
        // switch the preview.
        screen.gridChannels.getChildAt(1).requestFocus()
        waitUntil { screen.currentPreviewChannel?.name == "World Report" }
        waitUntil { "/viewer/open123/102.m3u8" in XtreamStub.requests && screen.window.decorView.playerView()?.player?.isPlaying == true }
        val info = screen.findViewById<TextView>(R.id.tv_preview_program_info)
        // The guide text has two lines, "Now: …" then "Next: …", so the first is awaited and the
        // second is read by lines()[1].
        waitUntil { info.text.startsWith("Now: ") }
        assertTrue(info.text.lines()[1].startsWith("Next: "))
        assertEquals("World Report", screen.findViewById<TextView>(R.id.tv_preview_channel_name).text.toString())

        // Back from another screen, the preview plays the channel again
        controller.pause()
        // Clearing between pause and resume means the wait below passes only if resume requests
        // the stream again.
        XtreamStub.requests.clear()
        controller.resume()
        waitUntil { "/viewer/open123/102.m3u8" in XtreamStub.requests && screen.window.decorView.playerView()?.player?.isPlaying == true }
    }

    @Test
    fun thePreviewOpensTheFullScreenPlayerWhichZapsAndOffersTracksAndSize() {
        val screen = live()
        waitUntil { screen.currentPreviewChannel?.name == "News One" }
        screen.findViewById<android.view.View>(R.id.player_preview_container).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        // The full-screen intent carries the open category's URLs and the chosen index. No
        // STREAM_FORMAT is set here, so the URLs have no suffix.
        assertEquals(listOf(stream(101), stream(102)), intent.getStringArrayExtra("CHANNEL_URLS")!!.toList())
        assertEquals(0, intent.getIntExtra("CURRENT_INDEX", -1))

        val player = play(LivePlayerActivity::class.java, intent).get()
        val title = player.findViewById<TextView>(R.id.tv_player_title)
        assertEquals("News One", title.text.toString())
        waitUntil { player.tvCurrentProgram.text.startsWith("Now: ") && player.tvNextProgram.text.startsWith("Next: ") }

        XtreamStub.requests.clear()
        // DPAD_DOWN moves to index 1. The title changes at once, before the stream request, so it
        // is asserted without waiting.
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals("World Report", title.text.toString())
        // The channel plays on and keeps its now / next lines
        waitUntil { "/viewer/open123/102" in XtreamStub.requests && player.window.decorView.playerView()?.player?.isPlaying == true }
        waitUntil { player.tvCurrentProgram.text.startsWith("Now: ") && player.tvNextProgram.text.startsWith("Next: ") }
        assertEquals(android.view.View.GONE, player.findViewById<android.view.View>(R.id.img_no_signal).visibility)

        player.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        val options = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Item 2 of the DPAD_CENTER options sets resizeMode to 1 and shows a "Stretch" toast.
        shadowOf(options).clickOnItem(2)
        assertEquals(1, player.resizeMode)
        assertEquals("Stretch", ShadowToast.getTextOfLatestToast())
        player.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(0)
        // MENU and item 0 must open a further dialog, a different object from the options dialog
        // (hence !==) and still showing.
        assertTrue(ShadowDialog.getLatestDialog() !== options && ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun searchFindsChannelsByNameAndAnEmptyQueryRestoresTheCategory() {
        val screen = live()
        screen.etSearch.setText("report")
        // The lowercase query matches "World Report", so the match ignores case.
        waitUntil { screen.names() == listOf("World Report") }
        screen.etSearch.setText("o")
        // Five matches for "o" is more than the two channels of the open News category, so search
        // covers channels beyond it.
        waitUntil { screen.names().size == 5 }
        screen.onBackPressedDispatcher.onBackPressed()
        // Back clears the query first and leaves the screen open, and the list falls back to the
        // News category.
        assertEquals("", screen.etSearch.text.toString())
        waitUntil { screen.names() == listOf("News One", "World Report") }
    }

    @Test
    fun theDemoPlaylistShowsItsLiveCategoryAndDemoPreview() {
        // The demo playlist's URL and id; no import runs, so the screen's categories come from the
        // demo data alone.
        prefs("TVPLUSPRO_IDENTITY_PREFS").edit().putString("SAVED_PLAYLIST_URL", "http://demo.url/live").putString("SAVED_PLAYLIST_ID", "demo_playlist_12345").commit()
        val screen = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        waitUntil { screen.currentPreviewChannel != null }
        // The demo adds one category, demo_cat_live, after the three fixed ids, and it holds one
        // channel.
        assertEquals(listOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID", "demo_cat_live"), screen.categoriesList.map { it.category_id })
        assertEquals(1, screen.categoriesList.last().channelCount)
        assertEquals(screen.getString(R.string.demo_program_info), screen.findViewById<TextView>(R.id.tv_preview_program_info).text.toString())
    }

    @Test
    fun fullScreenFromTheDemoPreviewShowsTheDemoInsteadOfStreamingIt() {
        prefs("TVPLUSPRO_IDENTITY_PREFS").edit().putString("SAVED_PLAYLIST_URL", "http://demo.url/live").putString("SAVED_PLAYLIST_ID", "demo_playlist_12345").commit()
        val screen = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        waitUntil { screen.currentPreviewChannel != null }
        screen.findViewById<android.view.View>(R.id.player_preview_container).performClick()
        // The full-screen player is built from the intent the demo preview started.
        val player = Robolectric.buildActivity(LivePlayerActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        assertEquals(screen.getString(R.string.demo_program_info), player.tvCurrentProgram.text.toString())
        // A visible no-signal image and the demo text as the current programme show that no stream
        // was started.
        assertEquals(android.view.View.VISIBLE, player.findViewById<android.view.View>(R.id.img_no_signal).visibility)
    }

    // The rules under the jobs

    @Test
    fun streamUrlsFollowTheStreamFormat() {
        prefs("TVPLUSPRO_SETTINGS").edit().putString("STREAM_FORMAT", "m3u8").commit()
        // Each format is checked on an activity created after that format was written.
        val m3u8 = play(LiveActivity::class.java).get()
        assertEquals("http://h/u/p/1.m3u8", m3u8.getFormattedStreamUrl("http://h/u/p/1"))
        // In m3u8 mode the input is trimmed and .ts is replaced, so " …/1.ts " becomes "…/1.m3u8".
        assertEquals("http://h/u/p/1.m3u8", m3u8.getFormattedStreamUrl(" http://h/u/p/1.ts "))
        prefs("TVPLUSPRO_SETTINGS").edit().putString("STREAM_FORMAT", "ts").commit()
        val ts = play(LiveActivity::class.java).get()
        // In ts mode .m3u8 is removed but an existing .ts is kept.
        assertEquals("http://h/u/p/1", ts.getFormattedStreamUrl("http://h/u/p/1.m3u8"))
        assertEquals("http://h/u/p/1.ts", ts.getFormattedStreamUrl("http://h/u/p/1.ts"))
    }

    @Test
    fun aSavedChannelOrderSkipsUnknownUrlsAndKeepsTheRestAfter() {
        // Key ORDER_LIVE_9 saves c, gone, a for category 9.
        prefs("TVPLUSPRO_ORDERS_$pid").edit().putString("ORDER_LIVE_9", "[\"c\",\"gone\",\"a\"]").commit()
        val screen = play(LiveActivity::class.java).get()
        val list = listOf("a", "b", "c", "d").map { LiveChannel(name = it, url = it) }.toMutableList()
        // The unknown "gone" is skipped, c and a come first in saved order, and b and d follow in
        // their own order.
        assertEquals(listOf("c", "a", "b", "d"), screen.applyChannelCustomOrder("9", list).map { it.url })
        // Category 8 has no saved order. Because the same list is passed again, this result holds
        // only if the first call left the list's order as it was.
        assertEquals(listOf("a", "b", "c", "d"), screen.applyChannelCustomOrder("8", list).map { it.url })
    }

    @Test
    fun theGuideParsesTextTimesAndBetweenProgrammesShowsTheOneEndingSoonest() {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH)
        val now = System.currentTimeMillis()
        // Titles are Base64-encoded and times are given as text in the device's default time zone;
        // both timestamps are "0", so the times must come from the start and end text.
        fun item(title: String, from: Long, to: Long) = "{\"title\":\"${android.util.Base64.encodeToString(title.toByteArray(), android.util.Base64.NO_WRAP)}\"," +
            "\"start\":\"${fmt.format(java.util.Date(now + from * 60_000))}\",\"end\":\"${fmt.format(java.util.Date(now + to * 60_000))}\",\"start_timestamp\":\"0\",\"stop_timestamp\":\"0\"}"
        // A gap now: the last programme has ended, the two next ones start later
        val body = "{\"epg_listings\":[${item("Over", -90, -30)},${item("Late", 60, 120)},${item("Soon", 10, 40)}]}"
        // Port 0 lets the system pick a free port, which is read back from server.address for the
        // URL.
        val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> val b = body.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        server.start()
        try {
            val player = play(LivePlayerActivity::class.java, Intent(app, LivePlayerActivity::class.java).putExtra("STREAM_URL", "")).get()
            val api = "http://127.0.0.1:${server.address.port}/epg"
            // The fetch runs on the IO dispatcher inside the player's scope, with the same URL
            // passed for both arguments.
            player.lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) { EpgFetcher(api, api, player).fetch() }
            waitUntil { player.tvCurrentProgram.text.endsWith("Soon") }
            val hhmm = java.text.SimpleDateFormat("HH:mm", java.util.Locale.ENGLISH)
            // Soon ends first, so it is shown as current: its start is now + 600000 ms (10 min)
            // and its end now + 2400000 ms (40 min), with two spaces before the title.
            assertEquals("Now: ${hhmm.format(java.util.Date(now + 600_000))} ~ ${hhmm.format(java.util.Date(now + 2_400_000))}  Soon", player.tvCurrentProgram.text.toString())
            // With Soon in the current line, the next line is hidden, not filled with Late.
            assertEquals(android.view.View.GONE, player.tvNextProgram.visibility)
        } finally { server.stop(0) }
    }
}
