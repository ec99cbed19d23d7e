/*
 * Runs the programme guide and the catch-up player in Robolectric against the stub servers. Before
 * each test a licence, settings and a saved playlist are written and the servers start; after it
 * closePlayers destroys every activity started through play. guide() parses the playlist, opens
 * the live screen on News One and presses catch-up. The tests check the day and programme lists,
 * the intent to CatchupPlayerActivity, the player's controls and saved progress, and how API times
 * are shifted by the server's offset.
 */
package com.pelvavex.epg

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvavex.R
import com.pelvavex.TestSupport.closePlayers
import com.pelvavex.TestSupport.play
import com.pelvavex.TestSupport.waitUntil
import com.pelvavex.TestSupport.writeLicence
import com.pelvavex.playerView
import com.pelvavex.live.LiveActivity
import com.pelvavex.live.LiveChannel
import com.pelvavex.settings.M3UParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServers
import stubs.XtreamStub
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h720dp-land")
class EpgTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val playlistUrl = StubServers.getPhpUrl("viewer", "open123")
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * The path order is user, password, length in minutes, start, then stream 101 as .ts. The
     * first test's regex expects the same shape.
     */
    private fun timeshift(minutes: Int, start: String) = "${StubServers.xtreamUrl}/timeshift/viewer/open123/$minutes/$start/101.ts"

    @Before
    fun setUp() {
        writeLicence()
        StubServers.start()
        // TIME_FORMAT "24" matches the "00:00" start that the first test reads.
        prefs("TVPLUSPRO_SETTINGS").edit().putString("PRIVACY_MODE_ENABLED", "no").putString("TIME_FORMAT", "24")
            .putLong("LAST_AUTO_UPDATE_TIME", System.currentTimeMillis()).commit()
        prefs("TVPLUSPRO_IDENTITY_PREFS").edit().putString("SAVED_PLAYLIST_URL", playlistUrl).putString("SAVED_PLAYLIST_ID", "7_epg").commit()
    }

    @After
    fun tearDown() = closePlayers()

    /** The live screen previewing News One (an archive of three days), its catch-up button pressed. */
    private fun guide(): Pair<LiveActivity, EpgGuideDialog> {
        var done = false
        // The callback sets done, and waitUntil keeps the main looper running for up to 30 s while
        // the parse works.
        M3UParser.parseAndSave(app, playlistUrl, {}) { _, _, _ -> done = true }
        waitUntil(30) { done }
        val live = play(LiveActivity::class.java).get()
        waitUntil { live.currentDisplayedChannels.isNotEmpty() && live.gridChannels.childCount > 0 }
        // The guide is opened only once News One is previewed, and the title assertion expects
        // that channel.
        waitUntil { live.currentPreviewChannel?.name == "News One" }
        live.btnCatchUp.performClick()
        // The guide is taken as the latest shown dialog, so the cast fails if some other dialog
        // came last.
        return live to ShadowDialog.getLatestDialog() as EpgGuideDialog
    }

    @Test
    fun theCatchUpButtonOpensTheGuideWithDaysAndTheChosenDaysProgrammes() {
        val (live, dialog) = guide()
        val days = dialog.findViewById<RecyclerView>(R.id.rv_epg_days)
        val programs = dialog.findViewById<RecyclerView>(R.id.rv_epg_programs)
        // Three archive days plus today give at least four day rows, with today selected at
        // position 3 and the past days at 0 to 2.
        waitUntil { (days.adapter?.itemCount ?: 0) >= 4 && (programs.adapter?.itemCount ?: 0) > 0 }
        assertEquals("TV guide: News One", dialog.findViewById<TextView>(R.id.tv_epg_title).text.toString())
        val today = (days.adapter as EpgDayAdapter).getSelectedPosition()
        assertEquals(3, today)
        // The day before: its programmes have ended, so the first plays from the archive with the day's others around it
        waitUntil { days.childCount > today }
        // With today at 3, this clicks position 2; the wait before it makes sure that row is laid
        // out.
        days.getChildAt(today - 1).performClick()
        waitUntil { programs.getChildAt(0)?.findViewById<TextView>(R.id.tv_program_title)?.text == "Morning Brief" }
        assertEquals("00:00", programs.getChildAt(0).findViewById<TextView>(R.id.tv_program_time).text.toString())
        programs.getChildAt(0).performClick()
        val intent = shadowOf(live).nextStartedActivity
        assertEquals(CatchupPlayerActivity::class.java.name, intent.component!!.className)
        val urls = intent.getStringArrayListExtra("CATCHUP_URLS")!!
        assertEquals(0, intent.getIntExtra("CURRENT_INDEX", -1))
        assertEquals(listOf("Morning Brief", "World Today", "Market Watch", "Evening Headlines"), intent.getStringArrayListExtra("CATCHUP_TITLES")!!.take(4))
        // The first URL asks for 60 minutes from the day's 00:00 on stream 101, using the account
        // from the playlist URL.
        assertTrue(urls[0], urls[0].matches(Regex(".*/timeshift/viewer/open123/60/\\d{4}-\\d\\d-\\d\\d:00-00/101\\.ts")))
    }

    @Test
    fun aPastProgrammePlaysWithResumePauseSeekNextPreviousTracksAndSize() {
        // These are three consecutive programmes of one day: 60 minutes from 00:00, then 30 from
        // 01:00 and 30 from 01:30.
        val urls = arrayListOf(timeshift(60, "2026-12-16:00-00"), timeshift(30, "2026-12-16:01-00"), timeshift(30, "2026-12-16:01-30"))
        // Progress is keyed by programme URL in milliseconds: 90 000 ms is 1:30 into the second
        // programme, which CURRENT_INDEX 1 opens.
        prefs("TVPLUSPRO_CATCHUP_PROGRESS").edit().putLong(urls[1], 90_000L).commit()
        val intent = android.content.Intent(app, CatchupPlayerActivity::class.java).putStringArrayListExtra("CATCHUP_URLS", urls)
            .putStringArrayListExtra("CATCHUP_TITLES", arrayListOf("Morning Brief", "World Today", "Market Watch")).putExtra("CURRENT_INDEX", 1)
        // The requests are cleared so the byte-range request checked next comes from this player:
        // 90 s × 8000 + 44 = 720 044.
        XtreamStub.requests.clear()
        val controller = play(CatchupPlayerActivity::class.java, intent)
        val player = controller.get()
        // Resumed at the saved 1:30: the stand-in is asked for the programme from that second's byte on (a 44-byte header, 8000 a second)
        waitUntil { "${urls[1].removePrefix(StubServers.xtreamUrl)} bytes=720044-" in XtreamStub.requests }
        // Paused, ten seconds on, and the new place kept when the player leaves
        val engine = player.window.decorView.playerView()!!.player!!
        waitUntil { engine.isPlaying }
        // Pausing first holds the position still, so the forward button's step shows as exactly
        // +10 000 ms.
        player.findViewById<android.view.View>(R.id.btn_movie_play_pause).performClick()
        val at = engine.currentPosition
        player.findViewById<android.view.View>(R.id.btn_movie_forward).performClick()
        assertEquals(at + 10_000, engine.currentPosition)
        player.findViewById<android.view.View>(R.id.btn_movie_audio).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Pausing the activity stores the current position under the URL, as the next line checks.
        controller.pause()
        assertEquals(at + 10_000, prefs("TVPLUSPRO_CATCHUP_PROGRESS").getLong(urls[1], 0L))
        controller.resume()

        val title = player.findViewById<TextView>(R.id.tv_player_title)
        assertEquals("World Today", title.text.toString())
        // Next moves from index 1 to 2. The wait also needs a recorded request that urls[2] ends
        // with.
        player.findViewById<android.view.View>(R.id.btn_movie_next).performClick()
        waitUntil { title.text == "Market Watch" && XtreamStub.requests.any { urls[2].endsWith(it) } }
        // Two presses go back 2 → 1 → 0, to the first programme.
        player.findViewById<android.view.View>(R.id.btn_movie_previous).performClick()
        player.findViewById<android.view.View>(R.id.btn_movie_previous).performClick()
        waitUntil { title.text == "Morning Brief" && XtreamStub.requests.any { urls[0].endsWith(it) } }
        player.findViewById<android.view.View>(R.id.btn_movie_resize).performClick()
        assertEquals("Aspect ratio: Crop", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun apiTimesAreReadWithTheServerOffset() {
        val zone = TimeZone.getDefault()
        // The old zone is restored in finally. Kolkata is UTC+5:30, so the expected offset is 5.5
        // × 3 600 000 = 19 800 000 ms.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            val live = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
            val dialog = EpgGuideDialog(live, LiveChannel(name = "News One", url = "${StubServers.xtreamUrl}/viewer/open123/101"), playlistUrl)
            val api = "${StubServers.xtreamUrl}/player_api.php?username=viewer&password=open123&action=get_simple_data_table&stream_id=101"
            // Fetches the API's programmes on this blocking scope; !! fails the test when load
            // returns null.
            val programs = runBlocking { ParsedProgramsFetcher(dialog, api, "no").load(this) }!!
            assertEquals(19_800_000L, dialog.dynamicServerOffset)
            // 1 704 047 400 000 + 19 800 000 = 1 704 067 200 000, which is the given time read as
            // UTC. Subtracting the offset gives that same wall time in Kolkata.
            assertEquals(1_704_047_400_000L, dialog.parseApiTimestamp("2024-01-01 00:00:00") - dialog.dynamicServerOffset)
            assertTrue(programs.zipWithNext().all { (a, b) -> a.endTimestamp == b.startTimestamp })
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
