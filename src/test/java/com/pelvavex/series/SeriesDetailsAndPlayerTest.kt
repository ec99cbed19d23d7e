package com.pelvavex.series

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvavex.R
import com.pelvavex.TestSupport.waitUntil
import com.pelvavex.TestSupport.writeLicence
import com.pelvavex.settings.BaseStreamingEngine
import com.pelvavex.settings.M3UParser
import com.pelvavex.withText
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.URL
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
    private val base get() = "${StubServers.xtreamUrl}/series/viewer/open123"

    @Before
    fun setUp() {
        writeLicence()
        StubServers.start()
        val config = androidx.work.Configuration.Builder().build()
        androidx.work.impl.WorkManagerImpl.setDelegate(androidx.work.impl.WorkManagerImpl(app, config, androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(config.taskExecutor)))
        prefs("TVPLUSPRO_SETTINGS").edit().putString("PRIVACY_MODE_ENABLED", "no").putString("EXTERNAL_PLAYER_PREF", "default").commit()
        prefs("TVPLUSPRO_IDENTITY_PREFS").edit().putString("SAVED_PLAYLIST_URL", playlist).putString("SAVED_PLAYLIST_ID", "series2_pl").commit()
        var done = false
        M3UParser.parseAndSave(app, playlist, {}) { _, _, _ -> done = true }
        waitUntil(30) { done }
    }

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    private fun details(url: String = playlist, id: Int = 2001) = Robolectric.buildActivity(SeriesDetailsActivity::class.java,
        Intent(app, SeriesDetailsActivity::class.java).putExtra("SERIES_TITLE", "Quiet Valley").putExtra("SERIES_ID", id)
            .putExtra("PLAYLIST_URL", url)).setup().get()

    private fun RecyclerView.texts(id: Int): List<String> {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString() }
    }

    private fun SeriesDetailsActivity.seasons() = listSeasons.texts(R.id.tv_category_name)
    private fun SeriesDetailsActivity.episodes() = listEpisodes.texts(R.id.tv_episode_name)

    /** Clicks an episode tile and builds the activity it starts. */
    private fun SeriesDetailsActivity.play(index: Int): Intent {
        shadowOf(mainLooper).idle()
        listEpisodes.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        return shadowOf(this).nextStartedActivity
    }

    /** An engine that records what the player asks of it. */
    class RecordingEngine : BaseStreamingEngine {
        val calls = mutableListOf<String>()
        override fun initialize(context: Context, container: ViewGroup) {}
        override fun loadStream(url: String, isLive: Boolean, startPositionMs: Long) { calls.add("load $url") }
        override fun play() { calls.add("play") }
        override fun pause() { calls.add("pause") }
        override fun stop() {}
        override fun setOnEngineStateListener(listener: BaseStreamingEngine.EngineStateListener) {}
        override fun release() {}
        override fun setResizeMode(mode: Int) { calls.add("resize $mode") }
        override fun getCurrentPosition() = 60000L
        override fun getDuration() = 120000L
        override fun isPlaying() = true
        override fun seekTo(positionMs: Long) { calls.add("seek $positionMs") }
    }

    private fun player(intent: Intent): Pair<SeriesPlayerActivity, RecordingEngine> {
        val player = Robolectric.buildActivity(SeriesPlayerActivity::class.java, intent).setup().get()
        player.currentEngine?.release()
        return player to RecordingEngine().also { player.currentEngine = it }
    }

    /** Picks the series' tile and an option of its dialog. */
    private fun SeriesActivity.pick(name: String, option: String) {
        shadowOf(mainLooper).idle()
        gridSeries.layoutManager!!.findViewByPosition(currentDisplayedSeries.indexOfFirst { it.name == name })!!.performClick()
        val options = ShadowDialog.getLatestDialog().window!!.decorView
        waitUntil { options.withText(option) != null }
        (options.withText(option)!!.parent as View).performClick()
    }

    private fun seriesScreen() = Robolectric.buildActivity(SeriesActivity::class.java).setup().get().also { screen ->
        waitUntil { screen.currentDisplayedSeries.any { it.name == "Quiet Valley" } }
    }

    @Test
    fun theInfoDialogShowsDetailsCastBackdropAndBothTrailers() {
        val screen = seriesScreen()
        screen.pick("Quiet Valley", "Info")
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_info_name)?.text?.toString() == "Quiet Valley" }
        val info = ShadowDialog.getLatestDialog()
        fun text(id: Int) = info.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("A doctor comes home.", "8.1", "2020-03-02 · Drama", "Director: Elsa Moore · Cast: Kate Wren"),
            listOf(text(R.id.tv_info_story), text(R.id.tv_info_rating), text(R.id.tv_info_year), text(R.id.tv_info_genre)))
        val cast = info.findViewById<RecyclerView>(R.id.recycler_cast)
        waitUntil { cast.findViewHolderForAdapterPosition(1) != null && info.findViewById<ImageView>(R.id.img_info_backdrop).drawable != null }
        assertEquals(listOf("Kate Wren", "Olaf Berg"), cast.texts(R.id.tv_actor_name))
        val asked = Gson().fromJson(URL("https://api.themoviedb.org/stub/log").readText(), Array<String>::class.java).toList()
        waitUntil { XtreamStub.requests.count { "get_series_info" in it && "series_id=2001" in it } >= 2 }
        assertTrue(asked.toString(), asked.containsAll(listOf("/3/search/tv?query=Quiet Valley", "/3/tv/910001/credits", "/3/tv/910001/videos", "/t/p/w1280/quiet-valley-backdrop.png")))
        val trailer = info.findViewById<LinearLayout>(R.id.btn_trailer)
        waitUntil { trailer.visibility == View.VISIBLE }
        Thread.sleep(300)
        shadowOf(screen.mainLooper).idle()
        trailer.performClick()
        val view = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.dataString, view.dataString in setOf("https://www.youtube.com/watch?v=qvTrailer01", "https://www.youtube.com/watch?v=stubQuietVal"))
        info.findViewById<View>(R.id.btn_watch_now).performClick()
        assertEquals(SeriesDetailsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun eachTrailerSourceOpensItsOwnUrl() {
        val screen = seriesScreen()
        val tmdbButton = LinearLayout(screen).apply { visibility = View.GONE }
        showTrailerButton(screen, tmdbButton, "https://www.youtube.com/watch?v=qvTrailer01")
        tmdbButton.performClick()
        assertEquals("https://www.youtube.com/watch?v=qvTrailer01", shadowOf(screen).nextStartedActivity.dataString)
        val serverButton = LinearLayout(screen).apply { visibility = View.GONE }
        val series = screen.currentDisplayedSeries.first { it.name == "Quiet Valley" }
        screen.lifecycleScope.launch(Dispatchers.IO) { loadTrialTrailer(playlist, series, screen, serverButton) }
        waitUntil { serverButton.visibility == View.VISIBLE }
        serverButton.performClick()
        assertEquals("https://www.youtube.com/watch?v=stubQuietVal", shadowOf(screen).nextStartedActivity.dataString)
    }

    @Test
    fun pickingASeriesOpensItsDetailsWithSeasonsAndTheEpisodesOfThePickedSeason() {
        val screen = seriesScreen()
        screen.pick("Quiet Valley", "Episodes")
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(SeriesDetailsActivity::class.java.name, intent.component!!.className)
        assertEquals(2001, intent.getIntExtra("SERIES_ID", -1))
        assertEquals(playlist, intent.getStringExtra("PLAYLIST_URL"))
        assertEquals("20", intent.getStringExtra("CATEGORY_ID"))

        val details = Robolectric.buildActivity(SeriesDetailsActivity::class.java, intent).setup().get()
        waitUntil { details.listSeasons.adapter != null }
        assertEquals(listOf("Season 1", "Season 2"), details.seasons())
        assertEquals(listOf("Coming Home", "The Clinic", "First Snow"), details.episodes())
        details.listSeasons.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(listOf("Spring Thaw", "The Bridge"), details.episodes())
        assertEquals("Season 2", details.findViewById<TextView>(R.id.tv_season_title).text.toString())
    }

    @Test
    fun playingAnEpisodeAsksTheStandInForItsUrl() {
        val details = details()
        waitUntil { details.listSeasons.adapter != null }
        val intent = details.play(1)
        assertEquals(SeriesPlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("$base/50002.mp4", intent.getStringExtra("STREAM_URL"))
        assertEquals(1, intent.getIntExtra("CURRENT_INDEX", -1))
        assertEquals(3, intent.getStringArrayListExtra("SERIES_URLS")!!.size)
        val before = XtreamStub.requests.size
        val player = Robolectric.buildActivity(SeriesPlayerActivity::class.java, intent).setup().get()
        assertEquals("Quiet Valley S1 - The Clinic", player.findViewById<TextView>(R.id.tv_player_title).text.toString())
        waitUntil { XtreamStub.requests.toList().drop(before).contains("/series/viewer/open123/50002.mp4") }
    }

    @Test
    fun nextPreviousAndTheEpisodeListChangeThePlayingUrlAndEachControlActsOnTheEngine() {
        val details = details()
        waitUntil { details.listSeasons.adapter != null }
        val (player, engine) = player(details.play(1))
        fun click(id: Int) = player.findViewById<View>(id).performClick()
        click(R.id.btn_movie_next)
        click(R.id.btn_movie_previous)
        click(R.id.btn_movie_play_pause)
        click(R.id.btn_movie_rewind)
        click(R.id.btn_movie_forward)
        click(R.id.btn_movie_resize)
        assertEquals(listOf("load $base/50003.mp4", "load $base/50002.mp4", "pause", "seek 50000", "seek 70000", "resize 1"), engine.calls)
        assertEquals("Quiet Valley S1 - The Clinic", player.findViewById<TextView>(R.id.tv_player_title).text.toString())

        click(R.id.btn_movie_epg)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals("load $base/50001.mp4", engine.calls.last())
        click(R.id.btn_settings)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals("resize 2", engine.calls.last())
        click(R.id.btn_movie_audio)
        click(R.id.btn_movie_subtitle)
        click(R.id.btn_back_player)
        assertEquals(true, player.isFinishing)
    }

    @Test
    fun aKeyShowsTheControlsOnceTheyHaveHidden() {
        val details = details()
        waitUntil { details.listSeasons.adapter != null }
        val (player, _) = player(details.play(1))
        val controls = player.findViewById<View>(R.id.controls_container)
        shadowOf(player.mainLooper).idleFor(java.time.Duration.ofSeconds(6))
        assertEquals(View.GONE, controls.visibility)
        player.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(View.VISIBLE, controls.visibility)
    }

    @Test
    fun anExternalPlayerChoiceStartsTheVlcOrMxIntent() {
        val details = details()
        waitUntil { details.listSeasons.adapter != null }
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
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/player_api.php") { ex ->
            val body = """{"episodes":{"10":[{"id":"7","title":"Ten"}],"2":[{"id":"5","title":"Two","container_extension":"mkv"},{"title":"No id"}],"1":[{"id":"3","title":"One","container_extension":"avi"}]}}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val origin = "http://127.0.0.1:${server.address.port}"
            val details = details("$origin/get.php?username=u&password=p", 9)
            waitUntil { details.listSeasons.adapter != null }
            assertEquals(listOf("Season 1", "Season 2", "Season 10"), details.seasons())
            assertEquals("$origin/series/u/p/3.avi", details.play(0).getStringExtra("STREAM_URL"))
            details.listSeasons.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            assertEquals(listOf("Two"), details.episodes())
            assertEquals("$origin/series/u/p/5.mkv", details.play(0).getStringExtra("STREAM_URL"))
            details.listSeasons.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
            assertEquals("$origin/series/u/p/7.mp4", details.play(0).getStringExtra("STREAM_URL"))
        } finally { server.stop(0) }
    }

    @Test
    fun nextAndPreviousStopAtTheEndsOfTheSeason() {
        val details = details()
        waitUntil { details.listSeasons.adapter != null }
        val (first, engine) = player(details.play(0))
        first.findViewById<View>(R.id.btn_movie_previous).performClick()
        assertEquals(0, first.currentIndex)
        val (last, lastEngine) = player(details.play(2))
        last.findViewById<View>(R.id.btn_movie_next).performClick()
        assertEquals(2, last.currentIndex)
        assertEquals(emptyList<String>(), engine.calls + lastEngine.calls)
    }
}
