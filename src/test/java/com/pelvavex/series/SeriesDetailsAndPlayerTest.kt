/*
 * Exercises the series screens under Robolectric: the series list's info dialog and trailer
 * lookups, the details screen's seasons and episodes, and the episode player's controls and
 * external-player choices. setUp installs a WorkManager delegate, turns privacy mode off and
 * selects the default player. It then saves the playlist identity as series2_pl and blocks until
 * M3UParser reports the playlist parsed. Helpers build SeriesDetailsActivity from an intent with
 * title, id and playlist url, read tile texts after idling the main looper, and click an episode
 * to capture the intent it starts. tearDown calls closePlayers after each test, and the last test
 * runs its own HTTP server to control the episodes JSON.
 */
package com.pelvavex.series

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvavex.R
import com.pelvavex.TestSupport.closePlayers
import com.pelvavex.TestSupport.play
import com.pelvavex.TestSupport.waitUntil
import com.pelvavex.TestSupport.writeLicence
import com.pelvavex.playerView
import com.pelvavex.settings.M3UParser
import com.pelvavex.withText
import androidx.media3.ui.AspectRatioFrameLayout
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.URL
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.InetSocketAddress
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.StubServers
import stubs.XtreamStub

@RunWith(RobolectricTestRunner::class)
class SeriesDetailsAndPlayerTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val playlist get() = StubServers.getPhpUrl("viewer", "open123")
    /**
     * Prefix that episode stream urls are expected to use: the Xtream server, then /series/, then
     * the viewer credentials.
     */
    private val base get() = "${StubServers.xtreamUrl}/series/viewer/open123"

    @Before
    fun setUp() {
        writeLicence()
        StubServers.start()
        val config = androidx.work.Configuration.Builder().build()
        // Builds a WorkManagerImpl on a default Configuration and sets it as the delegate, so
        // WorkManager calls made during the tests reach this instance.
        androidx.work.impl.WorkManagerImpl.setDelegate(androidx.work.impl.WorkManagerImpl(app, config, androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(config.taskExecutor)))
        // With EXTERNAL_PLAYER_PREF set to default, an episode opens SeriesPlayerActivity;
        // anExternalPlayerChoiceStartsTheVlcOrMxIntent switches it to get view intents instead.
        prefs("TVPLUSPRO_SETTINGS").edit().putString("PRIVACY_MODE_ENABLED", "no").putString("EXTERNAL_PLAYER_PREF", "default").commit()
        prefs("TVPLUSPRO_IDENTITY_PREFS").edit().putString("SAVED_PLAYLIST_URL", playlist).putString("SAVED_PLAYLIST_ID", "series2_pl").commit()
        var done = false
        M3UParser.parseAndSave(app, playlist, {}) { _, _, _ -> done = true }
        waitUntil(30) { done }
    }

    @After
    fun tearDown() = closePlayers()

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Defaults to the test playlist and series 2001; the title extra is always Quiet Valley,
     * whatever id is passed.
     */
    private fun details(url: String = playlist, id: Int = 2001) = Robolectric.buildActivity(SeriesDetailsActivity::class.java,
        Intent(app, SeriesDetailsActivity::class.java).putExtra("SERIES_TITLE", "Quiet Valley").putExtra("SERIES_ID", id)
            .putExtra("PLAYLIST_URL", url)).setup().get()

    /**
     * Reads the TextView with the given id at every adapter position; a position with no bound
     * view holder fails the !!.
     */
    private fun RecyclerView.texts(id: Int): List<String> {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString() }
    }

    private fun SeriesDetailsActivity.seasons() = listSeasons.texts(R.id.tv_category_name)
    private fun SeriesDetailsActivity.episodes() = listEpisodes.texts(R.id.tv_episode_name)

    /** Clicks an episode tile and builds the activity it starts. */
    private fun SeriesDetailsActivity.play(index: Int): Intent {
        // Idles first so the episode list is bound, then returns whatever the click started: the
        // in-app player or an external view intent, depending on the saved preference.
        shadowOf(mainLooper).idle()
        listEpisodes.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        return shadowOf(this).nextStartedActivity
    }

    /** Picks the series' tile and an option of its dialog. */
    private fun SeriesActivity.pick(name: String, option: String) {
        shadowOf(mainLooper).idle()
        // A name not in currentDisplayedSeries gives -1 and the !! fails. The option label's
        // parent tile is what takes the click.
        gridSeries.layoutManager!!.findViewByPosition(currentDisplayedSeries.indexOfFirst { it.name == name })!!.performClick()
        val options = ShadowDialog.getLatestDialog().window!!.decorView
        waitUntil { options.withText(option) != null }
        (options.withText(option)!!.parent as View).performClick()
    }

    /**
     * Returns only once Quiet Valley is among the displayed series, since every test here picks
     * it.
     */
    private fun seriesScreen() = Robolectric.buildActivity(SeriesActivity::class.java).setup().get().also { screen ->
        waitUntil { screen.currentDisplayedSeries.any { it.name == "Quiet Valley" } }
    }

    @Test
    fun theInfoDialogShowsDetailsCastBackdropAndATrailer() {
        val screen = seriesScreen()
        screen.pick("Quiet Valley", "Info")
        // The info dialog fills asynchronously, so the test waits until its name field reads Quiet
        // Valley.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_info_name)?.text?.toString() == "Quiet Valley" }
        val info = ShadowDialog.getLatestDialog()
        fun text(id: Int) = info.findViewById<TextView>(id).text.toString()
        // The year field joins the date and genre with " · ", and the genre field carries director
        // and cast.
        assertEquals(listOf("A doctor comes home.", "8.1", "2020-03-02 · Drama", "Director: Elsa Moore · Cast: Kate Wren"),
            listOf(text(R.id.tv_info_story), text(R.id.tv_info_rating), text(R.id.tv_info_year), text(R.id.tv_info_genre)))
        val cast = info.findViewById<RecyclerView>(R.id.recycler_cast)
        waitUntil { cast.findViewHolderForAdapterPosition(1) != null && info.findViewById<ImageView>(R.id.img_info_backdrop).drawable != null }
        assertEquals(listOf("Kate Wren", "Olaf Berg"), cast.texts(R.id.tv_actor_name))
        // The TMDB host answers /stub/log with a JSON array of the paths it has served; the
        // search, credits, videos and backdrop requests must all be among them.
        val asked = Gson().fromJson(URL("https://api.themoviedb.org/stub/log").readText(), Array<String>::class.java).toList()
        // The server's series info must be requested at least twice for series 2001 by the time
        // the dialog is ready.
        waitUntil { XtreamStub.requests.count { "get_series_info" in it && "series_id=2001" in it } >= 2 }
        assertTrue(asked.toString(), asked.containsAll(listOf("/3/search/tv?query=Quiet Valley", "/3/tv/910001/credits", "/3/tv/910001/videos", "/t/p/w1280/quiet-valley-backdrop.png")))
        val trailer = info.findViewById<LinearLayout>(R.id.btn_trailer)
        waitUntil { trailer.visibility == View.VISIBLE }
        // The pause lets late background results post to the main looper, and idling runs them
        // before the trailer is clicked.
        Thread.sleep(300)
        shadowOf(screen.mainLooper).idle()
        trailer.performClick()
        val view = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Both lookups have answered: the server's trailer, set last whatever the order, wins over TMDB's
        assertEquals("https://www.youtube.com/watch?v=stubQuietVal", view.dataString)
        // Watch now starts SeriesDetailsActivity.
        info.findViewById<View>(R.id.btn_watch_now).performClick()
        assertEquals(SeriesDetailsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun eachTrailerSourceOpensItsOwnUrl() {
        val screen = seriesScreen()
        // Each lookup runs directly on IO with its own detached button that starts GONE, so each
        // source's url is checked separately.
        val tmdbButton = LinearLayout(screen).apply { visibility = View.GONE }
        screen.lifecycleScope.launch(Dispatchers.IO) { screen.fetchCastFromTMDB("Quiet Valley", "key", tmdbButton, ImageView(screen), LinearLayout(screen), RecyclerView(screen)) }
        waitUntil { tmdbButton.visibility == View.VISIBLE }
        tmdbButton.performClick()
        // TMDB lists a Teaser before the Trailer: the Trailer is picked
        assertEquals("https://www.youtube.com/watch?v=qvTrailer01", shadowOf(screen).nextStartedActivity.dataString)
        val serverButton = LinearLayout(screen).apply { visibility = View.GONE }
        val series = screen.currentDisplayedSeries.first { it.name == "Quiet Valley" }
        screen.lifecycleScope.launch(Dispatchers.IO) { fetchTrailerFromServer(playlist, series, screen, serverButton) }
        waitUntil { serverButton.visibility == View.VISIBLE }
        serverButton.performClick()
        assertEquals("https://www.youtube.com/watch?v=stubQuietVal", shadowOf(screen).nextStartedActivity.dataString)
    }

    @Test
    fun pickingASeriesOpensItsDetailsWithSeasonsAndTheEpisodesOfThePickedSeason() {
        val screen = seriesScreen()
        // The Episodes option passes the series id, the playlist url and the category id "20" as
        // extras.
        screen.pick("Quiet Valley", "Episodes")
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(SeriesDetailsActivity::class.java.name, intent.component!!.className)
        assertEquals(2001, intent.getIntExtra("SERIES_ID", -1))
        assertEquals(playlist, intent.getStringExtra("PLAYLIST_URL"))
        assertEquals("20", intent.getStringExtra("CATEGORY_ID"))

        val details = Robolectric.buildActivity(SeriesDetailsActivity::class.java, intent).setup().get()
        waitUntil { details.listSeasons.adapter != null }
        assertEquals(listOf("Season 1", "Season 2"), details.seasons())
        // Season 1's episodes show first; clicking the season 2 tile replaces them and updates the
        // season title at once.
        assertEquals(listOf("Coming Home", "The Clinic", "First Snow"), details.episodes())
        details.listSeasons.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(listOf("Spring Thaw", "The Bridge"), details.episodes())
        assertEquals("Season 2", details.findViewById<TextView>(R.id.tv_season_title).text.toString())
    }

    @Test
    fun anEpisodePlaysAndAtItsEndTheNextOneDoes() {
        val details = details()
        waitUntil { details.listSeasons.adapter != null }
        // Episode index 1 of season 1 is 50002. SERIES_URLS carries all three season 1 urls so the
        // player can move between them.
        val intent = details.play(1)
        assertEquals(SeriesPlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("$base/50002.mp4", intent.getStringExtra("STREAM_URL"))
        assertEquals(3, intent.getStringArrayListExtra("SERIES_URLS")!!.size)
        // Clearing the log means only requests made by the player are counted.
        XtreamStub.requests.clear()
        val player = play(SeriesPlayerActivity::class.java, intent).get()
        val title = player.findViewById<TextView>(R.id.tv_player_title)
        // Titles take the form "<series> S<season> - <episode>".
        assertEquals("Quiet Valley S1 - The Clinic", title.text.toString())
        // When The Clinic ends, the player moves on by itself to First Snow. The first two
        // distinct series requests are 50002, then 50003.
        waitUntil { title.text == "Quiet Valley S1 - First Snow" && player.window.decorView.playerView()?.player?.isPlaying == true }
        assertEquals(listOf("/series/viewer/open123/50002.mp4", "/series/viewer/open123/50003.mp4"), XtreamStub.requests.filter { it.startsWith("/series/") }.distinct().take(2))
    }

    @Test
    fun eachControlActsOnTheEpisodeAndTheSeasonsEndsStopNextAndPrevious() {
        val details = details()
        waitUntil { details.listSeasons.adapter != null }
        val player = play(SeriesPlayerActivity::class.java, details.play(1)).get()
        val title = player.findViewById<TextView>(R.id.tv_player_title)
        fun click(id: Int) = player.findViewById<View>(id).performClick()
        // No looper runs between these clicks, so no episode's end moves the list on meanwhile
        XtreamStub.requests.clear()
        // The episode list from btn_movie_epg selects First Snow, the last of the season. Next
        // then keeps it, and three previous clicks go First Snow → The Clinic → Coming Home, where
        // the third stays.
        click(R.id.btn_movie_epg)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        click(R.id.btn_movie_next)
        assertEquals("Quiet Valley S1 - First Snow", title.text.toString())
        repeat(3) { click(R.id.btn_movie_previous) }
        assertEquals("Quiet Valley S1 - Coming Home", title.text.toString())
        waitUntil { "/series/viewer/open123/50001.mp4" in XtreamStub.requests }

        val view = player.window.decorView.playerView()!!
        val engine = view.player!!
        waitUntil { engine.isPlaying }
        // Play/pause clears playWhenReady, rewind stops at 0, and forward stops at the stream's
        // duration.
        click(R.id.btn_movie_play_pause)
        assertEquals(false, engine.playWhenReady)
        click(R.id.btn_movie_rewind)
        assertEquals(0L, engine.currentPosition)
        // Ten seconds on is past the end of the stand-in's episode: the player goes to its last moment
        click(R.id.btn_movie_forward)
        assertTrue(engine.currentPosition in engine.duration - 1..engine.duration)
        // The stand-in's stream has one audio track (its WAV tone) and no subtitles
        click(R.id.btn_movie_audio)
        val audio = ShadowDialog.getLatestDialog().window!!.decorView
        // The audio dialog lists the track with its channel and bitrate label; the subtitles
        // dialog offers Auto and not that audio track.
        assertTrue(audio.withText("Audio") != null && audio.withText("Mono, 0.06 Mbps") != null)
        click(R.id.btn_movie_subtitle)
        val subtitles = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(subtitles.withText("Subtitles") != null && subtitles.withText("Auto") != null && subtitles.withText("Mono, 0.06 Mbps") == null)

        click(R.id.btn_movie_resize)
        // The resize button gives FILL, and settings item 2 gives ZOOM.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.resizeMode)
        click(R.id.btn_settings)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.resizeMode)
        click(R.id.btn_back_player)
        assertEquals(true, player.isFinishing)
    }

    @Test
    fun aKeyShowsTheControlsOnceTheyHaveHidden() {
        val details = details()
        waitUntil { details.listSeasons.adapter != null }
        val player = play(SeriesPlayerActivity::class.java, details.play(1)).get()
        val controls = player.findViewById<View>(R.id.controls_container)
        // Controls hide once six seconds pass on the main looper; a DPAD_CENTER key-down shows
        // them again at once.
        shadowOf(player.mainLooper).idleFor(java.time.Duration.ofSeconds(6))
        assertEquals(View.GONE, controls.visibility)
        player.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(View.VISIBLE, controls.visibility)
    }

    @Test
    fun anExternalPlayerChoiceStartsTheVlcOrMxIntent() {
        val details = details()
        waitUntil { details.listSeasons.adapter != null }
        // The preference is read at click time, so changing it after the screen is built takes
        // effect. vlc gives ACTION_VIEW for 50001 with its package, and mx gives 50003 with the
        // other package.
        prefs("TVPLUSPRO_SETTINGS").edit().putString("EXTERNAL_PLAYER_PREF", "vlc").commit()
        val vlc = details.play(0)
        assertEquals(Intent.ACTION_VIEW, vlc.action)
        assertEquals("org.videolan.vlc", vlc.`package`)
        assertEquals("$base/50001.mp4", vlc.dataString)
        prefs("TVPLUSPRO_SETTINGS").edit().putString("EXTERNAL_PLAYER_PREF", "mx").commit()
        val mx = details.play(2)
        assertEquals("com.mxtech.videoplayer.pro", mx.`package`)
        assertEquals("$base/50003.mp4", mx.dataString)
    }

    @Test
    fun seasonsSortNumericallyAndEpisodeUrlsAreBuiltFromIdAndExtension() {
        // Port 0 lets the system pick a free port. Every /player_api.php request gets the same
        // JSON with seasons keyed "10", "2" and "1", one episode without an id, and one without an
        // extension.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/player_api.php") { ex ->
            val body = """{"episodes":{"10":[{"id":"7","title":"Ten"}],"2":[{"id":"5","title":"Two","container_extension":"mkv"},{"title":"No id"}],"1":[{"id":"3","title":"One","container_extension":"avi"}]}}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        // stop(0) in finally frees the server even when an assertion fails.
        try {
            val origin = "http://127.0.0.1:${server.address.port}"
            val details = details("$origin/get.php?username=u&password=p", 9)
            waitUntil { details.listSeasons.adapter != null }
            // Seasons sort numerically (1, 2, 10), not as strings (1, 10, 2).
            assertEquals(listOf("Season 1", "Season 2", "Season 10"), details.seasons())
            // Episode urls are built as origin/series/<username>/<password>/<id>.<extension>,
            // using u and p from the get.php query.
            assertEquals("$origin/series/u/p/3.avi", details.play(0).getStringExtra("STREAM_URL"))
            details.listSeasons.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            // The season 2 entry without an id is left out, leaving only Two.
            assertEquals(listOf("Two"), details.episodes())
            assertEquals("$origin/series/u/p/5.mkv", details.play(0).getStringExtra("STREAM_URL"))
            details.listSeasons.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
            // Season 10's episode has no container_extension, so its url ends in .mp4.
            assertEquals("$origin/series/u/p/7.mp4", details.play(0).getStringExtra("STREAM_URL"))
        } finally { server.stop(0) }
    }
}
