/*
 * Drives the live screen's category and channel options in Robolectric on a tall 1280×1600 dp
 * configuration. Before each test a licence, settings and the saved playlist are written, and the
 * stub playlist is parsed under playlist id 7_live. live() then opens the screen and waits for its
 * categories. Helpers find rows by their visible text, pick labels in the latest options dialog
 * and press an alert's positive button. reload() destroys and reopens the screen to show what was
 * persisted. Assertions read the screen's lists and the per-playlist preference files for
 * favourites and custom groups.
 */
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
import com.pelvavex.TestSupport.closePlayers
import com.pelvavex.TestSupport.play
import com.pelvavex.TestSupport.waitUntil
import com.pelvavex.TestSupport.writeLicence
import com.pelvavex.settings.M3UParser
import com.pelvavex.withText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The options of the live screen: favourites, category and channel options, the PIN, custom groups. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp")
class LiveOptionsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val playlistUrl = StubServers.getPhpUrl("viewer", "open123")
    /**
     * This suffix is part of every per-playlist preference file name, and it matches the
     * SAVED_PLAYLIST_ID that setUp stores.
     */
    private val pid = "7_live"
    /**
     * Set by each live() call, so reload() and the lifecycle calls act on the latest screen.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<LiveActivity>

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    private fun s(id: Int) = app.getString(id)
    private val play get() = s(R.string.category_option_play)
    private fun stream(id: Int) = "${StubServers.xtreamUrl}/viewer/open123/$id"
    /**
     * stream_id is the URL's hashCode, the same value the search test looks for in the favourites
     * JSON.
     */
    private fun channel(id: Int, name: String) = LiveChannel(name = name, stream_id = stream(id).hashCode(), url = stream(id))
    /**
     * Returns the raw favourites JSON, or "[]" when none are stored, so contains() can look for
     * names or ids.
     */
    private fun favs() = prefs("TVPLUSPRO_FAV_CHANNELS_$pid").getString("FAV_LIVE", "[]")!!
    /**
     * Stores one custom group, CUSTOM_1, named Mine, with its channels under CHANNELS_CUSTOM_1.
     * With no arguments the group is empty.
     */
    private fun group(vararg channels: LiveChannel) {
        prefs("TVPLUSPRO_CUSTOM_GROUPS_LIVE_$pid").edit().putString("GROUPS", Gson().toJson(listOf(LiveCategory("CUSTOM_1", "Mine")))).commit()
        prefs("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_$pid").edit().putString("CHANNELS_CUSTOM_1", Gson().toJson(channels)).commit()
    }

    @After
    fun tearDown() = closePlayers()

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
        controller = play(LiveActivity::class.java)
        val screen = controller.get()
        // More than three category rows means the rows after the three that cats() skips have
        // arrived.
        waitUntil { screen.currentCategoryId.isNotEmpty() && screen.listCategories.childCount > 3 }
        return screen
    }

    /** The screen closed and opened again. */
    private fun reload(): LiveActivity { controller.pause().stop().destroy(); return live() }

    /**
     * Displayed names carry a "⭐ " prefix for favourites and for channels shown in a custom group,
     * as the asserts show.
     */
    private fun LiveActivity.names() = currentDisplayedChannels.map { it.name }
    /**
     * Drops the first three entries, leaving custom groups and then regular categories, for
     * example Ours, News, Games, Kids.
     */
    private fun LiveActivity.cats() = categoriesList.drop(3).map { it.category_name }

    /** Clicks the row that shows [text], with or without the favourite star. */
    private fun RecyclerView.click(text: String) {
        fun View.shows() = withText(text) ?: withText("⭐ $text")
        // Only the children laid out now are searched, so the wait lasts until the row is bound.
        waitUntil { (0 until childCount).any { getChildAt(it).shows() != null } }
        (0 until childCount).map { getChildAt(it) }.first { it.shows() != null }.performClick()
    }

    /** Picks [label] in the options dialog on top. */
    private fun option(label: String) {
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        // The label view sits inside its row, so its parent is what receives the click.
        waitUntil { view.withText(label) != null }
        (view.withText(label)!!.parent as View).performClick()
    }

    /**
     * Searches depth-first: the view itself, then each child in order. Returns null when nothing
     * of the type is found.
     */
    private fun <T : View> View.find(type: Class<T>): T? =
        if (type.isInstance(this)) type.cast(this) else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }

    /** Types [text] into the alert on top, if given, and presses its positive button. */
    private fun confirm(text: String? = null) {
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        // Only the first EditText in the alert gets the text.
        text?.let { alert.window!!.decorView.find(EditText::class.java)!!.setText(it) }
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A condition that is already true still idles the main looper once for 50 ms, letting
        // work posted by the button run.
        waitUntil { true }
    }

    /** ManageGroupActivity as the live screen started it. */
    private fun LiveActivity.manage() = Robolectric.buildActivity(ManageGroupActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
    private fun android.app.Activity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun LiveActivity.categoryOption(category: String, label: String) { listCategories.click(category); option(label) }
    private fun LiveActivity.channelOption(name: String, label: String) { gridChannels.click(name); option(label) }

    @Test
    fun aChannelFavouredFromItsDialogOrThePreviewIsListedUnderFavourites() {
        val screen = live()
        waitUntil { screen.currentPreviewChannel?.name == "News One" }
        // World Report is favoured from its channel dialog while News One stays previewed. The
        // favourite then leads the list, starred.
        screen.channelOption("World Report", s(R.string.btn_add_favorite))
        waitUntil { screen.names() == listOf("⭐ World Report", "News One") }
        // The preview's favourite button adds the previewed News One, making two favourites.
        screen.tap(R.id.btn_add_fav)
        waitUntil { screen.cachedFavoritesSet.size == 2 }
        screen.categoryOption(s(R.string.favorite), play)
        waitUntil { screen.names() == listOf("⭐ World Report", "⭐ News One") }
        // The Favourites row's count matches the two.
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
        // The stored id is the hash of stream 202's URL, so the filtered result still points to
        // that channel.
        waitUntil { favs().contains("${stream(202).hashCode()}") }
    }

    @Test
    fun clearingTheFavouritesEmptiesThemAndFallsBackToAll() {
        // One favourite is stored before the screen opens.
        prefs("TVPLUSPRO_FAV_CHANNELS_$pid").edit().putString("FAV_LIVE", Gson().toJson(listOf(channel(101, "News One")))).commit()
        val screen = live()
        screen.categoryOption(s(R.string.favorite), play)
        waitUntil { screen.names() == listOf("⭐ News One") }
        screen.categoryOption(s(R.string.favorite), s(R.string.remove_all))
        // Remove all asks for confirmation before emptying.
        confirm()
        assertEquals("[]", favs())
        assertTrue(screen.cachedFavoritesSet.isEmpty())
        // With no favourites left the screen goes to All, whose six channels are every channel of
        // News, Sports and Kids.
        waitUntil { screen.currentCategoryId == "ALL_LIVE_ID" && screen.names().size == 6 }
        // The Favourites row counts none at once, and All is the selected row
        assertEquals(0, screen.getChannelCount("FAV_LIVE_ID"))
        assertEquals(0, screen.categoryAdapter.selectedPosition)
    }

    @Test
    fun aFavouredCategoryIsStarredAndLeadsTheRegularOnesAfterAReload() {
        val screen = live()
        screen.categoryOption("Kids", s(R.string.btn_add_favorite))
        // Favoured Kids is starred and moves ahead of News and Sports, and the reload keeps it
        // there.
        assertEquals(listOf("⭐ Kids", "News", "Sports"), screen.cats())
        assertEquals(listOf("⭐ Kids", "News", "Sports"), reload().cats())
    }

    @Test
    fun categoriesMoveUpAndDownAndKeepTheirOrder() {
        val screen = live()
        // Starting from News, Sports, Kids: moving Kids up gives News, Kids, Sports, and moving
        // News down then gives Kids, News, Sports.
        screen.categoryOption("Kids", s(R.string.category_option_move_up))
        screen.categoryOption("News", s(R.string.category_option_move_down))
        assertEquals(listOf("Kids", "News", "Sports"), screen.cats())
        // The first regular category goes no higher
        screen.categoryOption("Kids", s(R.string.category_option_move_up))
        assertEquals(listOf("Kids", "News", "Sports"), screen.cats())
        assertEquals(listOf("Kids", "News", "Sports"), reload().cats())
    }

    @Test
    fun aCategoryAndACustomGroupAreRenamed() {
        // An empty custom group Mine, listed before the regular categories.
        group()
        val screen = live()
        screen.categoryOption("Sports", s(R.string.category_option_rename))
        confirm("Games")
        // Both renames go through the same text prompt. The group keeps its first place and Games
        // keeps Sports' place.
        screen.categoryOption("Mine", s(R.string.category_option_rename))
        confirm("Ours")
        assertEquals(listOf("Ours", "News", "Games", "Kids"), screen.cats())
        assertEquals(listOf("Ours", "News", "Games", "Kids"), reload().cats())
    }

    @Test
    fun theFirstLockCreatesThePinAndALockedCategoryAsksForIt() {
        val screen = live()
        // No PIN is stored, so locking shows the create dialog, and an empty entry only shows a
        // toast.
        screen.categoryOption("Kids", s(R.string.btn_lock_category))
        confirm("")
        assertEquals(s(R.string.toast_pin_empty), ShadowToast.getTextOfLatestToast())
        screen.categoryOption("Kids", s(R.string.btn_lock_category))
        // The second try stores 1234 as the PIN and locks Kids, whose category id is 3.
        confirm("1234")
        assertEquals("1234", prefs("TVPLUSPRO_SETTINGS").getString("PARENTAL_PIN", null))
        assertTrue(screen.isCategoryLockedCached("3"))
        // A wrong PIN is refused; the right one opens the category
        screen.categoryOption("Kids", play)
        confirm("0000")
        assertEquals(s(R.string.toast_pin_incorrect), ShadowToast.getTextOfLatestToast())
        // After the refusal the screen stays on category 1, the News category that live() opened
        // first.
        assertEquals("1", screen.currentCategoryId)
        screen.categoryOption("Kids", play)
        confirm("1234")
        // With 1234, Kids opens and shows its two channels.
        waitUntil { screen.names() == listOf("Little Stars", "Cartoon Bay") }
        screen.categoryOption("Kids", s(R.string.btn_unlock_category))
        // Unlocking also needs the PIN.
        confirm("1234")
        assertFalse(screen.isCategoryLocked("3"))
    }

    @Test
    fun aCategoryIsHiddenAndACustomGroupDeletedWithItsChannels() {
        group(channel(101, "News One"))
        val screen = live()
        // Deleting a regular category hides it; deleting the custom group also drops its channel
        // list from preferences.
        screen.categoryOption("Sports", s(R.string.category_option_delete))
        confirm()
        screen.categoryOption("Mine", s(R.string.category_option_delete))
        confirm()
        assertEquals(listOf("News", "Kids"), screen.cats())
        assertFalse(prefs("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_$pid").contains("CHANNELS_CUSTOM_1"))
        assertEquals(listOf("News", "Kids"), reload().cats())
    }

    @Test
    fun channelsMoveUpAndDownAndKeepTheirOrder() {
        val screen = live()
        // World Report, second in News, moves to the top.
        screen.channelOption("World Report", s(R.string.item_option_move_up))
        assertEquals(listOf("World Report", "News One"), screen.names())
        // The last channel goes no lower
        screen.channelOption("News One", s(R.string.item_option_move_down))
        assertEquals(listOf("World Report", "News One"), screen.names())
        val again = reload()
        // The reloaded screen fills its list later, hence the wait.
        waitUntil { again.names() == listOf("World Report", "News One") }
    }

    @Test
    fun aChannelIsRenamedAndAnotherHidden() {
        val screen = live()
        screen.channelOption("News One", s(R.string.item_option_rename))
        confirm("Headlines")
        screen.channelOption("World Report", s(R.string.item_option_hide))
        // Hiding asks for confirmation, and both the rename and the hide survive the reload.
        confirm()
        assertEquals(listOf("Headlines"), screen.names())
        val again = reload()
        waitUntil { again.names() == listOf("Headlines") }
    }

    @Test
    fun aChannelRenamedInACustomGroupOrTheFavouritesKeepsItsNewNameThere() {
        // News One sits in Mine and Open Field in the favourites, and each is renamed inside its
        // own list.
        group(channel(101, "News One"))
        prefs("TVPLUSPRO_FAV_CHANNELS_$pid").edit().putString("FAV_LIVE", Gson().toJson(listOf(channel(201, "Open Field")))).commit()
        val screen = live()
        // live() opens Mine first, and its channels are starred.
        waitUntil { screen.names() == listOf("⭐ News One") }
        screen.channelOption("News One", s(R.string.item_option_rename))
        confirm("Headlines")
        screen.categoryOption(s(R.string.favorite), play)
        waitUntil { screen.names() == listOf("⭐ Open Field") }
        screen.channelOption("Open Field", s(R.string.item_option_rename))
        confirm("Pitch")
        val again = reload()
        // After the reload Mine again opens first, showing the new name; the favourites keep
        // theirs too.
        waitUntil { again.names() == listOf("⭐ Headlines") }
        again.categoryOption(s(R.string.favorite), play)
        waitUntil { again.names() == listOf("⭐ Pitch") }
    }

    @Test
    fun aChannelIsRemovedFromItsCustomGroup() {
        group(channel(101, "News One"), channel(201, "Open Field"))
        val screen = live()
        waitUntil { screen.names() == listOf("⭐ News One", "⭐ Open Field") }
        screen.channelOption("News One", s(R.string.remove_from_group))
        // The removal shows at once on screen and in the stored group.
        confirm()
        assertEquals(listOf("⭐ Open Field"), screen.names())
        assertEquals(listOf("Open Field"), screen.getCustomGroupChannels("CUSTOM_1").map { it.name })
    }

    @Test
    fun theAddGroupRowOpensMyGroupsWhereGroupsAreCreatedRenamedOpenedAndDeleted() {
        val screen = live()
        screen.listCategories.click(s(R.string.add_group))
        // The activity is built from the intent that the Add group row started.
        val groups = Robolectric.buildActivity(MyGroupsActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val list = groups.findViewById<RecyclerView>(R.id.rv_my_groups_list)
        list.click(s(R.string.add_group))
        confirm("Mine")
        // Clicks a group row, then an item of its list dialog; this test uses 0 to open, 1 to
        // rename and 2 to delete.
        fun pick(row: String, item: Int) { list.click(row); shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(item) }
        pick("Mine", 1)
        confirm("Ours")
        pick("Ours", 0)
        val manage = shadowOf(groups).nextStartedActivity
        assertEquals(ManageGroupActivity::class.java.name, manage.component!!.className)
        // The group name is passed with the star prefix.
        assertEquals("⭐ Ours", manage.getStringExtra("GROUP_NAME"))
        val id = manage.getStringExtra("GROUP_ID")!!
        // Stores a channel list for the new group, so the delete can be seen removing it.
        prefs("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_$pid").edit().putString("CHANNELS_$id", "[]").commit()
        pick("Ours", 2)
        confirm()
        // Deleting the only group leaves an empty list.
        assertEquals("[]", prefs("TVPLUSPRO_CUSTOM_GROUPS_LIVE_$pid").getString("GROUPS", null))
        assertFalse(prefs("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_$pid").contains("CHANNELS_$id"))
    }

    @Test
    fun manageGroupEditsAGroupsChannelsAndLiveShowsThemOnReturn() {
        group(channel(101, "News One"))
        val screen = live()
        waitUntil { screen.names() == listOf("⭐ News One") }
        screen.categoryOption("Mine", s(R.string.manage_channels))
        val manage = screen.manage()
        val channels = manage.findViewById<RecyclerView>(R.id.rv_category_channels)
        val count = manage.findViewById<TextView>(R.id.tv_header_count)
        // The manage screen lists two channels before any category is chosen.
        waitUntil { manage.currentCategoryChannels.size == 2 }
        manage.tap(R.id.btn_select_category)
        ShadowDialog.getLatestDialog().window!!.decorView.find(RecyclerView::class.java)!!.click("Sports")
        waitUntil { manage.currentCategoryChannels.map { it.name } == listOf("Open Field", "Track and Court") }
        channels.click("Track and Court")
        // The group held News One. Selecting Track and Court makes 2, adding all of Sports adds
        // only Open Field for 3, and removing all gives 0.
        assertEquals("2", count.text.toString())
        manage.tap(R.id.btn_add_all_channels)
        assertEquals("3", count.text.toString())
        manage.tap(R.id.btn_remove_all_channels)
        assertEquals("0", count.text.toString())
        channels.click("Track and Court")
        // Track and Court is picked again before Open Field, and the live screen later lists them
        // in that order.
        manage.tap(R.id.btn_add_all_channels)
        manage.tap(R.id.btn_complete)
        assertTrue(manage.isFinishing)
        // The live screen is paused and resumed, as on return from the manage screen.
        controller.pause().resume()
        waitUntil { screen.names() == listOf("⭐ Track and Court", "⭐ Open Field") }
    }

    @Test
    fun manageGroupEditsTheFavouritesAndTheirMovedOrderStays() {
        val screen = live()
        // News is shown first: only then does a resume fetch the open favourites again
        waitUntil { !screen.isFirstAppLoad }
        // Favourites are opened first, then their Manage channels option is chosen.
        screen.categoryOption(s(R.string.favorite), play)
        screen.categoryOption(s(R.string.favorite), s(R.string.manage_channels))
        val manage = screen.manage()
        waitUntil { manage.currentCategoryChannels.size == 2 }
        // Add all takes the two listed channels, News One and then World Report.
        manage.tap(R.id.btn_add_all_channels)
        manage.tap(R.id.btn_complete)
        controller.pause().resume()
        waitUntil { screen.names() == listOf("⭐ News One", "⭐ World Report") }
        // World Report is moved up inside the favourites, and the reload shows that the new order
        // was stored.
        screen.channelOption("World Report", s(R.string.item_option_move_up))
        val again = reload()
        again.categoryOption(s(R.string.favorite), play)
        waitUntil { again.names() == listOf("⭐ World Report", "⭐ News One") }
    }
}
