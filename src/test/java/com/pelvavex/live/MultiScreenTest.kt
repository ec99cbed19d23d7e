/*
 * Robolectric tests for the multi-screen wall, run in a 960 by 720 dp landscape configuration,
 * with playlist id "7_wall" passed both in preferences and in the intent. They follow the path
 * from the full-screen player's multi-screen button through the layout choice to the wall and back
 * to full screen. They also cover adding and changing a tile's channel through the category and
 * channel selector, and the tile weights each layout type sets. wall() builds the intent
 * MultiScreenActivity reads: a layout name, the current URL and the playlist id.
 */
package com.pelvavex.live

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvavex.R
import com.pelvavex.TestSupport.closePlayers
import com.pelvavex.TestSupport.play
import com.pelvavex.TestSupport.waitUntil
import com.pelvavex.TestSupport.writeLicence
import com.pelvavex.settings.M3UParser
import com.pelvavex.withText
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.StubServers
import stubs.XtreamStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h720dp-land")
class MultiScreenTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val playlistUrl = StubServers.getPhpUrl("viewer", "open123")
    private fun stream(id: Int) = "${StubServers.xtreamUrl}/viewer/open123/$id"
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        writeLicence()
        StubServers.start()
        prefs("TVPLUSPRO_SETTINGS").edit().putString("PRIVACY_MODE_ENABLED", "no").commit()
        prefs("TVPLUSPRO_IDENTITY_PREFS").edit().putString("SAVED_PLAYLIST_URL", playlistUrl).putString("SAVED_PLAYLIST_ID", "7_wall").commit()
    }

    @After
    fun tearDown() = closePlayers()

    private fun wall(layout: String, url: String = "") = play(MultiScreenActivity::class.java,
        Intent(app, MultiScreenActivity::class.java).putExtra("LAYOUT_TYPE", layout).putExtra("CURRENT_URL", url).putExtra("PLAYLIST_ID", "7_wall")).get()

    private fun Dialog.click(text: String) {
        // Waits for the text to appear, then clicks the matching view itself, not its parent.
        waitUntil { window!!.decorView.withText(text) != null }
        window!!.decorView.withText(text)!!.performClick()
    }

    @Test
    fun thePlayersMultiScreenButtonOpensTheChosenLayoutWithTheChannelOnTileOneWhichGoesFullScreen() {
        val names = arrayOf("News One", "World Report")
        // The player starts on index 1, World Report, which should reach the first tile of the
        // wall.
        val player = play(LivePlayerActivity::class.java, Intent(app, LivePlayerActivity::class.java)
            .putExtra("CHANNEL_URLS", arrayOf(stream(101), stream(102))).putExtra("CHANNEL_NAMES", names).putExtra("CURRENT_INDEX", 1)).get()
        player.findViewById<View>(R.id.btn_multi_screen).performClick()
        (ShadowDialog.getLatestDialog() as Dialog).findViewById<View>(R.id.img_layout_5).performClick()
        val intent = shadowOf(player).nextStartedActivity
        assertEquals("LAYOUT_1_TOP_3_BOTTOM", intent.getStringExtra("LAYOUT_TYPE"))
        assertEquals("7_wall", intent.getStringExtra("PLAYLIST_ID"))

        XtreamStub.requests.clear()
        val wall = play(MultiScreenActivity::class.java, intent).get()
        // startsWith allows the stream URL to carry a format suffix.
        waitUntil { XtreamStub.requests.any { it.startsWith("/viewer/open123/102") } }
        val tile = wall.findViewById<View>(R.id.container_screen_1)
        waitUntil { tile.withText("Fullscreen") != null }
        tile.withText("Fullscreen")!!.performClick()
        // Fullscreen on tile 1 starts the live player with that tile's channel, so its title must
        // be World Report.
        val full = shadowOf(wall).nextStartedActivity
        assertEquals(LivePlayerActivity::class.java.name, full.component!!.className)
        val fullPlayer = play(LivePlayerActivity::class.java, full).get()
        assertEquals("World Report", fullPlayer.findViewById<TextView>(R.id.tv_player_title).text.toString())
    }

    @Test
    fun aTilesAddButtonPicksACategoryAndAChannelAndPlaysItAndChangeOffersThemAgain() {
        var done = false
        // The selector lists categories from the imported playlist, so this test imports it first;
        // the previous test receives its channels through the intent instead.
        M3UParser.parseAndSave(app, playlistUrl, {}) { _, _, _ -> done = true }
        waitUntil(30) { done }
        val wall = wall("LAYOUT_2X2")
        XtreamStub.requests.clear()
        wall.findViewById<View>(R.id.btn_add_2).performClick()
        val selector = ShadowDialog.getLatestDialog() as Dialog
        // The selector is a single dialog that shows categories first and then, after a click,
        // that category's channels.
        selector.click("News")
        selector.click("World Report")
        waitUntil { XtreamStub.requests.any { it.startsWith("/viewer/open123/102") } }
        // Once a tile plays, its add button is hidden and the tile offers Change instead.
        assertEquals(View.GONE, wall.findViewById<View>(R.id.btn_add_2).visibility)
        wall.findViewById<View>(R.id.container_screen_2).withText("Change")!!.performClick()
        (ShadowDialog.getLatestDialog() as Dialog).click("Kids")
    }

    @Test
    fun eachLayoutShowsItsTilesWithTheirWeights() {
        // A tile that is not visible counts as weight 0. The cast throws if a tile's parent is not
        // a LinearLayout.
        fun weights(a: MultiScreenActivity) = listOf(R.id.container_screen_1, R.id.container_screen_2, R.id.container_screen_3, R.id.container_screen_4)
            .map { a.findViewById<View>(it) }.map { if (it.visibility != View.VISIBLE) 0f else (it.layoutParams as LinearLayout.LayoutParams).weight }
        assertEquals(listOf(1f, 1f, 1f, 1f), weights(wall("LAYOUT_2X2")))
        assertEquals(listOf(1f, 1f, 0f, 0f), weights(wall("LAYOUT_1_LEFT_1_RIGHT")))
        // The top tile takes weight 2 over a bottom row of tiles 3 and 4; tile 2 is hidden.
        assertEquals(listOf(2f, 0f, 1f, 1f), weights(wall("LAYOUT_1_TOP_2_BOTTOM")))
        // Tiles 1 and 2 share the top row, and tile 3 alone takes weight 2 below.
        assertEquals(listOf(1f, 1f, 2f, 0f), weights(wall("LAYOUT_1_BOTTOM_2_TOP")))
        val oneOverThree = wall("LAYOUT_1_TOP_3_BOTTOM")
        assertEquals(listOf(2f, 1f, 1f, 1f), weights(oneOverThree))
        // In this layout tile 2 is moved into row_2, so the three small tiles share one row.
        assertEquals(R.id.row_2, (oneOverThree.findViewById<View>(R.id.container_screen_2).parent as View).id)
        // Only tiles 1 and 3 show, each with weight 2.
        assertEquals(listOf(2f, 0f, 2f, 0f), weights(wall("LAYOUT_1_TOP_1_BOTTOM")))
    }
}
