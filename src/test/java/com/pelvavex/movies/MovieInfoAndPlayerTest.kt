/*
 * Robolectric tests for the movies screen's info dialog and for MoviesPlayerActivity. Before each
 * test, setUp seeds the licence, stubs and preferences, installs a WorkManager instance and
 * imports the playlist, so the catalogue is loaded before any screen opens. TMDB paths requested
 * by the app are read back as a JSON array from the stub's log URL. pick() opens a tile's options
 * and chooses one, infoDialog() waits for the dialog of a named movie, and player() opens the
 * player directly for a given URL.
 */
package com.pelvavex.movies

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.pelvavex.R
import com.pelvavex.TestSupport.closePlayers
import com.pelvavex.TestSupport.play
import com.pelvavex.TestSupport.waitUntil
import com.pelvavex.TestSupport.writeLicence
import com.pelvavex.playerView
import com.pelvavex.settings.M3UParser
import com.pelvavex.withText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MovieInfoAndPlayerTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        writeLicence()
        StubServers.start()
        val config = androidx.work.Configuration.Builder().build()
        // Sets a WorkManager built from a default configuration as the process-wide instance, so
        // any WorkManager lookup during a test returns it.
        androidx.work.impl.WorkManagerImpl.setDelegate(androidx.work.impl.WorkManagerImpl(app, config, androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(config.taskExecutor)))
        app.getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE).edit().putString("PRIVACY_MODE_ENABLED", "no").commit()
        app.getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE).edit()
            .putString("SAVED_PLAYLIST_URL", StubServers.getPhpUrl("viewer", "open123")).putString("SAVED_PLAYLIST_ID", "movies_pl").commit()
        var done = false
        M3UParser.parseAndSave(app, StubServers.getPhpUrl("viewer", "open123"), {}) { _, _, _ -> done = true }
        // A 30-unit wait is allowed because the whole playlist is fetched and parsed before each
        // test.
        waitUntil(30) { done }
    }

    @After
    fun tearDown() = closePlayers()

    private fun movies(): MoviesActivity {
        val screen = Robolectric.buildActivity(MoviesActivity::class.java).setup().get()
        waitUntil { screen.currentDisplayedMovies.isNotEmpty() }
        return screen
    }

    /** Picks the movie's tile and an option of its dialog. */
    private fun MoviesActivity.pick(index: Int, option: Int) {
        // Idling the main looper lets the grid lay out, so findViewByPosition finds the tile
        // instead of returning null and failing on !!.
        shadowOf(mainLooper).idle()
        gridMovies.layoutManager!!.findViewByPosition(index)!!.performClick()
        val options = (ShadowDialog.getLatestDialog() as Dialog).window!!.decorView
        waitUntil { options.withText(getString(option)) != null }
        (options.withText(getString(option))!!.parent as View).performClick()
    }

    private fun infoDialog(name: String): Dialog {
        // The info dialog opens after the options dialog, so the latest dialog is polled until its
        // name field shows the movie.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_info_name)?.text?.toString() == name }
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Fetches the URL synchronously and parses its body as a JSON array of strings.
     */
    private fun list(url: String): List<String> = Gson().fromJson(URL(url).readText(), Array<String>::class.java).toList()
    private fun searches() = list("https://api.themoviedb.org/stub/log").filter { it.startsWith("/3/search/movie") }
    /**
     * toList takes a copy, so counting works on a fixed snapshot of the request log.
     */
    private fun streamRequests() = XtreamStub.requests.toList()

    private fun player(url: String) = play(MoviesPlayerActivity::class.java,
        Intent(app, MoviesPlayerActivity::class.java).putExtra("STREAM_URL", url).putExtra("STREAM_TITLE", "Iron Harbour").putExtra("STREAM_TYPE", "MOVIE")).get()

    @Test
    fun theInfoDialogShowsTheMoviesDetailsCastBackdropAndATrailerThatOpens() {
        val screen = movies()
        screen.pick(0, R.string.item_option_info)
        // The first tile's info is Open Sky, whose details are checked field by field.
        val info = infoDialog("Open Sky")
        assertEquals("A pilot races a storm.", info.text(R.id.tv_info_story))
        assertEquals("7.4", info.text(R.id.tv_info_rating))
        // Release date and runtime are joined with " · " and the runtime ends in " min".
        assertEquals("2019-05-10 · 112 min", info.text(R.id.tv_info_year))
        assertEquals("Director: Mara Lind · Cast: Tom Reyes, Ana Holt", info.text(R.id.tv_info_genre))

        val cast = info.findViewById<RecyclerView>(R.id.recycler_cast)
        // Waits until the second cast entry is bound, so both names below can be read.
        waitUntil { cast.findViewHolderForAdapterPosition(1) != null }
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.layout_cast_section).visibility)
        assertEquals(listOf("Tom Reyes", "Ana Holt"), (0..1).map { cast.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_actor_name).text.toString() })
        waitUntil { info.findViewById<ImageView>(R.id.img_info_backdrop).drawable != null && cast.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<ImageView>(R.id.img_actor_profile).drawable != null }
        val asked = list("https://api.themoviedb.org/stub/log")
        // The log shows which image sizes were requested: w1280 for the backdrop and w185 for each
        // cast photo.
        assertTrue(asked.toString(), asked.containsAll(listOf("/t/p/w1280/open-sky-backdrop.png", "/t/p/w185/tom-reyes.png", "/t/p/w185/ana-holt.png")))

        val trailer = info.findViewById<LinearLayout>(R.id.btn_trailer)
        // The trailer button only becomes visible once its data has arrived.
        waitUntil { trailer.visibility == View.VISIBLE }
        trailer.performClick()
        val view = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The trailer opens as an ACTION_VIEW intent carrying a watch URL.
        assertEquals("https://www.youtube.com/watch?v=stubOpenSky1", view.dataString)

        info.findViewById<View>(R.id.btn_watch_now).performClick()
        assertEquals(MoviesPlayerActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun aMovieThatTmdbDoesNotKnowLeavesTheCastSectionEmpty() {
        val screen = movies()
        screen.etSearch.setText("garden")
        // The search narrows the grid to one movie, so pick(0) opens it.
        waitUntil { screen.currentDisplayedMovies.map { it.name } == listOf("Garden of Lights") }
        screen.pick(0, R.string.item_option_info)
        val info = infoDialog("Garden of Lights")
        // The title is searched as it stands; this movie has no TMDB match.
        waitUntil { searches().lastOrNull() == "/3/search/movie?query=Garden of Lights" }
        waitUntil { info.findViewById<View>(R.id.btn_trailer).visibility == View.VISIBLE }
        // The sleep and idle give late replies time to reach the main thread before the empty
        // state is checked.
        Thread.sleep(300)
        shadowOf(screen.mainLooper).idle()
        // With no match, the cast section stays hidden, no adapter is set and no backdrop is
        // loaded, while the trailer button still shows.
        assertEquals(View.GONE, info.findViewById<View>(R.id.layout_cast_section).visibility)
        assertNull(info.findViewById<RecyclerView>(R.id.recycler_cast).adapter)
        assertNull(info.findViewById<ImageView>(R.id.img_info_backdrop).drawable)
    }

    @Test
    fun aPickedMoviePlaysWithThePlayersControlsAndItsEndReconnects() {
        val screen = movies()
        screen.pick(1, R.string.item_option_play)
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(MoviesPlayerActivity::class.java.name, intent.component!!.className)
        // Picking Play builds the URL from the /movie/ path, the account parts, the id and the
        // .mkv extension.
        assertEquals("${StubServers.xtreamUrl}/movie/viewer/open123/1002.mkv", intent.getStringExtra("STREAM_URL"))
        assertEquals("MOVIE", intent.getStringExtra("STREAM_TYPE"))

        // Cleared so the count below includes only this player's requests.
        XtreamStub.requests.clear()
        val player = play(MoviesPlayerActivity::class.java, intent).get()
        assertEquals("Iron Harbour", player.findViewById<TextView>(R.id.tv_player_title).text.toString())
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.controls_container).visibility)
        waitUntil { player.window.decorView.playerView()?.player?.isPlaying == true }
        player.findViewById<View>(R.id.btn_movie_resize).performClick()
        assertEquals("Aspect ratio: Stretch", ShadowToast.getTextOfLatestToast())
        // The stand-in's movie lasts seconds: at its end the player asks for it again, the no-signal picture hidden
        waitUntil { streamRequests().count { it == "/movie/viewer/open123/1002.mkv" } >= 2 }
        assertEquals(View.GONE, player.findViewById<View>(R.id.img_no_signal).visibility)
    }

    @Test
    fun aStreamTheCatalogueLacksShowsNoSignal() {
        // Id 1999 is not in the catalogue.
        val player = player("${StubServers.xtreamUrl}/movie/viewer/open123/1999.mkv")
        waitUntil { player.findViewById<View>(R.id.img_no_signal).visibility == View.VISIBLE }
        assertEquals(player.getString(R.string.toast_playlist_not_available), ShadowToast.getTextOfLatestToast())
        // The controls stay visible on failure, so the user can still act.
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.controls_container).visibility)
    }

    @Test
    fun aKeyShowsTheHiddenControlsAndTheDpadOnTheSeekBarSeeks() {
        val player = player(StubServers.xtreamUrl + "/movie/viewer/open123/1002.mkv")
        val controls = player.findViewById<View>(R.id.controls_container)
        player.findViewById<View>(R.id.video_layout).performClick()
        // Clicking the video toggles the controls, which start visible, to hidden.
        assertEquals(View.GONE, controls.visibility)
        // Any key, here DPAD_CENTER, brings the hidden controls back.
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(View.VISIBLE, controls.visibility)
        // Paused, so the position stays: a step right on the focused bar seeks the player to the bar's new place
        val exo = player.window.decorView.playerView()!!.player!!
        exo.pause()
        val bar = player.findViewById<SeekBar>(R.id.seekbar_video).apply { progress = 0; requestFocus() }
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(bar.progress > 0)
        // After DPAD_RIGHT the player position equals the bar progress, so the bar works in the
        // player's millisecond units.
        assertEquals(bar.progress.toLong(), exo.currentPosition)
    }

    // ---- rules ----

    @Test
    fun theTmdbSearchCleansTheTitleAndRetriesWithoutItsSubtitleOrNumber() {
        val screen = movies()
        fun cast(title: String): RecyclerView {
            val recycler = RecyclerView(screen)
            // Runs the cast lookup on the IO dispatcher with a fresh RecyclerView, which then
            // receives the adapter.
            screen.lifecycleScope.launch(Dispatchers.IO) { screen.fetchCastFromTMDB(title, "key", null, LinearLayout(screen), recycler) }
            // The wait ends once any adapter is set, even an empty one.
            waitUntil { recycler.adapter?.itemCount != null }
            return recycler
        }
        assertEquals(2, cast("⭐ [EN] Open Sky 2019 FHD").adapter!!.itemCount)
        // The star, the bracketed tag, the year and the quality suffix are removed, so only "Open
        // Sky" is searched.
        assertEquals("/3/search/movie?query=Open Sky", searches().last())
        assertEquals(1, cast("Iron Harbour: The Docks").adapter!!.itemCount)
        // The full title is tried first and returns nothing, then the part before the colon, which
        // finds one cast member.
        assertEquals(listOf("/3/search/movie?query=Iron Harbour: The Docks", "/3/search/movie?query=Iron Harbour"), searches().takeLast(2))
    }
}
