package com.pelvavex.live

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.pelvavex.R
import com.pelvavex.TestSupport.waitUntil
import com.pelvavex.TestSupport.writeLicence
import com.pelvavex.settings.M3UParser
import com.pelvavex.withText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

/** The options of the live screen: favourites, category and channel options, the PIN, custom groups. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp")
class LiveOptionsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val playlistUrl = StubServers.getPhpUrl("viewer", "open123")
    private val pid = "7_live"
    private lateinit var controller: org.robolectric.android.controller.ActivityController<LiveActivity>

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    private fun s(id: Int) = app.getString(id)
    private fun stream(id: Int) = "${StubServers.xtreamUrl}/viewer/open123/$id"
    private fun channel(id: Int, name: String) = LiveChannel(name = name, stream_id = stream(id).hashCode(), url = stream(id))
    private fun favs() = prefs("TVPLUSPRO_FAV_CHANNELS_$pid").getString("FAV_LIVE", "[]")!!
    private fun group(vararg channels: LiveChannel) {
        prefs("TVPLUSPRO_CUSTOM_GROUPS_LIVE_$pid").edit().putString("GROUPS", Gson().toJson(listOf(LiveCategory("CUSTOM_1", "Mine")))).commit()
        prefs("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_$pid").edit().putString("CHANNELS_CUSTOM_1", Gson().toJson(channels)).commit()
    }

    @Before
    fun setUp() {
        writeLicence()
        StubServers.start()
        prefs("TVPLUSPRO_SETTINGS").edit().putString("PRIVACY_MODE_ENABLED", "no").putLong("LAST_AUTO_UPDATE_TIME", System.currentTimeMillis()).commit()
        prefs("TVPLUSPRO_IDENTITY_PREFS").edit().putString("SAVED_PLAYLIST_URL", playlistUrl).putString("SAVED_PLAYLIST_ID", pid).commit()
        var done = false
        M3UParser.parseAndSave(app, playlistUrl, {}) { _, _, _ -> done = true }
        waitUntil(30) { done }
    }

    /** The live screen with its first category (a custom group, else News) chosen. */
    private fun live(): LiveActivity {
        controller = Robolectric.buildActivity(LiveActivity::class.java).setup()
        val screen = controller.get()
        waitUntil { screen.currentCategoryId.isNotEmpty() && screen.listCategories.childCount > 3 }
        return screen
    }

    private fun LiveActivity.names() = currentDisplayedChannels.map { it.name }
    private fun LiveActivity.cats() = categoriesList.drop(3).map { it.category_name }

    /** Clicks the row that shows [text], with or without the favourite star. */
    private fun RecyclerView.click(text: String) {
        fun View.shows() = withText(text) ?: withText("⭐ $text")
        waitUntil { (0 until childCount).any { getChildAt(it).shows() != null } }
        (0 until childCount).map { getChildAt(it) }.first { it.shows() != null }.performClick()
    }

    /** Picks [label] in the options dialog on top. */
    private fun option(label: String) {
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        waitUntil { view.withText(label) != null }
        (view.withText(label)!!.parent as View).performClick()
    }

    private fun <T : View> View.find(type: Class<T>): T? =
        if (type.isInstance(this)) type.cast(this) else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }

    /** Types [text] into the alert on top, if given, and presses its positive button. */
    private fun confirm(text: String? = null) {
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        text?.let { alert.window!!.decorView.find(EditText::class.java)!!.setText(it) }
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { true }
    }

    private fun LiveActivity.categoryOption(category: String, label: String) { listCategories.click(category); option(label) }
    private fun LiveActivity.channelOption(name: String, label: String) { gridChannels.click(name); option(label) }

    @Test
    fun aChannelFavouredFromItsDialogOrThePreviewIsListedUnderFavourites() {
        val screen = live()
        waitUntil { screen.currentPreviewChannel?.name == "News One" }
        screen.channelOption("World Report", s(R.string.btn_add_favorite))
        waitUntil { screen.names() == listOf("⭐ World Report", "News One") }
        screen.findViewById<View>(R.id.btn_add_fav).performClick()
        waitUntil { screen.cachedFavoritesSet.size == 2 }
        screen.categoryOption(s(R.string.favorite), s(R.string.category_option_play))
        waitUntil { screen.names() == listOf("⭐ World Report", "⭐ News One") }
        assertEquals(2, screen.getChannelCount("FAV_LIVE_ID"))
        // Toggled again from the favourites, it leaves them
        screen.channelOption("World Report", s(R.string.btn_remove_favorite))
        waitUntil { screen.names() == listOf("⭐ News One") }
        assertFalse(favs().contains("World Report"))
    }

    @Test
    fun searchResultsKeepTheirStreamIdSoTheirOptionsReachThatChannel() {
        val screen = live()
        screen.etSearch.setText("track")
        waitUntil { screen.names() == listOf("Track and Court") }
        screen.channelOption("Track and Court", s(R.string.btn_add_favorite))
        waitUntil { favs().contains("${stream(202).hashCode()}") }
    }

    @Test
    fun clearingTheFavouritesEmptiesThemAndFallsBackToAll() {
        prefs("TVPLUSPRO_FAV_CHANNELS_$pid").edit().putString("FAV_LIVE", Gson().toJson(listOf(channel(101, "News One")))).commit()
        val screen = live()
        screen.categoryOption(s(R.string.favorite), s(R.string.category_option_play))
        waitUntil { screen.names() == listOf("⭐ News One") }
        screen.categoryOption(s(R.string.favorite), s(R.string.remove_all))
        confirm()
        assertEquals("[]", favs())
        assertTrue(screen.cachedFavoritesSet.isEmpty())
        waitUntil { screen.currentCategoryId == "ALL_LIVE_ID" && screen.names().size == 6 }
    }
}
