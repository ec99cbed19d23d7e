/*
 * Drives the series screen under Robolectric against the stub servers, with one playlist id whose
 * suffix names every per-playlist preferences file the screen reads. Before each test, setUp
 * writes the licence, starts the stub servers, installs a WorkManager, turns privacy mode off,
 * saves the playlist identity and waits for the stub Xtream playlist import to finish. The helpers
 * open the screen only once both categories and series have loaded. They click category rows and
 * grid tiles, choose options in the newest dialog and type into text dialogs, idling the main
 * looper between steps so that views and dialogs exist before they are used. Most tests seed or
 * read preferences directly, while the last two call the ordering methods on the activity itself.
 */
package com.pelvavex.series

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvavex.R
import com.pelvavex.TestSupport.closePlayers
import com.pelvavex.TestSupport.play
import com.pelvavex.TestSupport.waitUntil
import com.pelvavex.TestSupport.writeLicence
import com.pelvavex.settings.M3UParser
import com.pelvavex.withText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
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
import org.robolectric.shadows.ShadowToast
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class SeriesTest {

    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Used as the suffix of the per-playlist preference names below, so values written here are
     * the ones the screen finds for the saved playlist.
     */
    private val pid = "series_pl"

    @Before
    fun setUp() {
        // Setup order matters: the licence and stub servers must exist before anything is
        // imported.
        writeLicence()
        StubServers.start()
        val config = androidx.work.Configuration.Builder().build()
        // Installs a WorkManager built on the test application and a default configuration, so
        // code that asks WorkManager for its instance gets this one.
        androidx.work.impl.WorkManagerImpl.setDelegate(androidx.work.impl.WorkManagerImpl(app, config, androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(config.taskExecutor)))
        // Privacy mode is stored as the string "no", not as a boolean.
        prefs("TVPLUSPRO_SETTINGS").edit().putString("PRIVACY_MODE_ENABLED", "no").commit()
        // The identity is saved before the import, so the imported rows and counts belong to this
        // playlist id.
        identity(StubServers.getPhpUrl("viewer", "open123"), pid)
        var done = false
        // The completion callback takes three values that are ignored here; it only raises the
        // flag that the next line polls for.
        M3UParser.parseAndSave(app, StubServers.getPhpUrl("viewer", "open123"), {}) { _, _, _ -> done = true }
        // Uses a longer limit of 30 than the other waits, because this step is a full playlist
        // import.
        waitUntil(30) { done }
    }

    @After
    fun tearDown() = closePlayers()

    private fun identity(url: String, id: String) {
        prefs("TVPLUSPRO_IDENTITY_PREFS").edit().putString("SAVED_PLAYLIST_URL", url).putString("SAVED_PLAYLIST_ID", id).commit()
    }

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Loading is asynchronous, so the activity is returned only after both the category list and
     * the displayed series are non-empty.
     */
    private fun series(): SeriesActivity {
        val screen = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()
        waitUntil { screen.categoriesList.isNotEmpty() && screen.names().isNotEmpty() }
        return screen
    }

    /**
     * Reads the data behind the grid rather than its views, so names include any star prefix the
     * screen adds.
     */
    private fun SeriesActivity.names() = currentDisplayedSeries.map { it.name }
    private fun SeriesActivity.categoryNames() = categoriesList.map { it.category_name }
    /**
     * The looper is idled first so the RecyclerView has laid out; findViewByPosition returns null
     * for a position that is not laid out, and the !! then fails the test.
     */
    private fun SeriesActivity.tile(i: Int): View {
        shadowOf(mainLooper).idle()
        return gridSeries.layoutManager!!.findViewByPosition(i)!!
    }

    /**
     * The list is scrolled to the row first, because only rows that are laid out can be found.
     * Clicking a row opens its options dialog, which choose then answers.
     */
    private fun SeriesActivity.category(name: String) {
        shadowOf(mainLooper).idle()
        val index = categoriesList.indexOfFirst { it.category_name == name }
        listCategories.scrollToPosition(index)
        shadowOf(mainLooper).idle()
        listCategories.layoutManager!!.findViewByPosition(index)!!.performClick()
    }

    /** Chooses an option tile in the latest options dialog. */
    private fun choose(label: String) {
        // The options are read from the decor view of the newest dialog, so a helper call must
        // come right after the click that opened that dialog.
        val options = (ShadowDialog.getLatestDialog() as Dialog).window!!.decorView
        // The label may appear after the dialog shows, so the test waits for it; the clickable
        // tile is the label's parent.
        waitUntil { options.withText(label) != null }
        (options.withText(label)!!.parent as View).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Types into the latest text dialog (rename, PIN) and confirms. */
    private fun type(text: String) {
        // The newest alert dialog's custom view must be an EditText; the positive button confirms,
        // and idling lets the result reach the screen.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Opening a category means clicking its row and choosing the play option; for a locked
     * category a PIN dialog follows, which type answers.
     */
    private fun SeriesActivity.open(name: String) {
        category(name)
        choose(getString(R.string.category_option_play))
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call reports only the screen
     * started by this click.
     */
    private fun started(from: android.app.Activity, button: Int): String {
        from.findViewById<View>(button).performClick()
        return shadowOf(from).nextStartedActivity.component!!.className
    }

    @Test
    fun homeLiveAndMoviesOpenSeriesWhichShowsItsCategoriesCountsAndTabs() {
        val home = Robolectric.buildActivity(com.pelvavex.settings.MainActivity::class.java).setup().get()
        assertEquals(SeriesActivity::class.java.name, started(home, R.id.btn_series))
        val movies = Robolectric.buildActivity(com.pelvavex.movies.MoviesActivity::class.java).setup().get()
        assertEquals(SeriesActivity::class.java.name, started(movies, R.id.nav_series))
        val live = play(com.pelvavex.live.LiveActivity::class.java).get()
        assertEquals(SeriesActivity::class.java.name, started(live, R.id.nav_series))

        val screen = series()
        assertEquals(listOf("All", "Favourites", "Add group", "Drama Series", "Comedy Series"), screen.categoryNames())
        assertEquals(listOf(2, 0, 0, 1, 1), screen.categoriesList.map { it.seriesCount })
        // Before any category is opened, the grid shows Quiet Valley alone, the single series of
        // Drama Series.
        assertEquals(listOf("Quiet Valley"), screen.names())
        screen.open("All")
        waitUntil { screen.names() == listOf("Quiet Valley", "Flat Share") }
        // The number on a tile is its 1-based position, so the tile at index 1 shows "2".
        assertEquals("2", screen.tile(1).findViewById<TextView>(R.id.tv_channel_number).text.toString())
        assertEquals(com.pelvavex.settings.MainActivity::class.java.name, started(screen, R.id.nav_home))
        assertEquals(com.pelvavex.live.LiveActivity::class.java.name, started(screen, R.id.nav_live))
        assertEquals(com.pelvavex.movies.MoviesActivity::class.java.name, started(screen, R.id.nav_movies))
    }

    @Test
    fun aCategorysSeriesComeWithHiddenRenamedAndOrderedOnesApplied() {
        // NAME_2001 renames series 2001 (Quiet Valley), and the saved All order lists only 2101
        // (Flat Share), so Flat Share comes first and the rest follow.
        prefs("TVPLUSPRO_NAMES_SERIES_$pid").edit().putString("NAME_2001", "Still Valley").commit()
        prefs("TVPLUSPRO_ORDERS_$pid").edit().putString("ORDER_SERIES_ALL_SERIES_ID", "[2101]").commit()
        val screen = series()
        assertEquals(listOf("Still Valley"), screen.names())
        screen.open("All")
        waitUntil { screen.names() == listOf("Flat Share", "Still Valley") }
        // Hiding 2101 empties Comedy Series, whose only series is Flat Share.
        prefs("TVPLUSPRO_SETTINGS_$pid").edit().putString("HIDDEN_SERIES", "[2101]").commit()
        screen.open("Comedy Series")
        waitUntil { screen.names().isEmpty() }
    }

    @Test
    fun theGlobalSearchFindsSeriesOfEveryCategoryAndBackResetsItThenLeaves() {
        // The search covers every category: "flat" finds Flat Share while Drama Series is open,
        // and clearing the text brings back the open category's list.
        val screen = series()
        screen.etSearch.setText("flat")
        waitUntil { screen.names() == listOf("Flat Share") }
        screen.etSearch.setText("")
        waitUntil { screen.names() == listOf("Quiet Valley") }
        screen.etSearch.setText("valley")
        waitUntil { screen.names() == listOf("Quiet Valley") }
        // With focus in the search box, back only clears the text.
        screen.etSearch.requestFocus()
        screen.onBackPressedDispatcher.onBackPressed()
        assertEquals("", screen.etSearch.text.toString())
        // Back from the grid goes to the selected category; from there it leaves the screen
        shadowOf(screen).setCurrentFocus(screen.tile(0))
        screen.onBackPressedDispatcher.onBackPressed()
        shadowOf(screen.mainLooper).idle()
        // Back from a grid tile moves focus to the open category, which is row 3 (Drama Series,
        // after All, Favourites and Add group).
        val row = screen.listCategories.layoutManager!!.findViewByPosition(3)!!
        assertEquals(row, screen.window.decorView.findFocus())
        shadowOf(screen).setCurrentFocus(row)
        // Back from the category list finishes the screen.
        screen.onBackPressedDispatcher.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aFavouriteSeriesIsStarredCountedAndShownInFavourites() {
        val screen = series()
        // Clicking a tile opens its options. Adding a favourite stars the name at once, stores a
        // favourites count of 1, and row 1 (Favourites) then shows 1.
        screen.tile(0).performClick()
        choose(screen.getString(R.string.btn_add_favorite))
        assertEquals(listOf("⭐ Quiet Valley"), screen.names())
        assertEquals(screen.getString(R.string.toast_added_favorite), ShadowToast.getTextOfLatestToast())
        assertEquals(1, prefs("TVPLUSPRO_COUNTS_SERIES_$pid").getInt("FAV_SERIES_ID", 0))
        shadowOf(screen.mainLooper).idle()
        assertEquals("1", screen.listCategories.layoutManager!!.findViewByPosition(1)!!.findViewById<TextView>(R.id.tv_category_count).text.toString())

        // Removing the favourite inside Favourites takes it off the list at once.
        screen.open("Favourites")
        waitUntil { screen.names() == listOf("⭐ Quiet Valley") }
        screen.tile(0).performClick()
        choose(screen.getString(R.string.btn_remove_favorite))
        assertEquals(emptyList<String>(), screen.names())
    }

    @Test
    fun seriesAreMovedRenamedAndHidden() {
        val screen = series()
        // Open All so the grid holds both series: Quiet Valley (2001), then Flat Share (2101).
        screen.open("All")
        waitUntil { screen.names().size == 2 }
        screen.tile(0).performClick()
        // Moving the first tile down swaps the two, which is saved as the All order [2101,2001]
        // checked at the end.
        choose(screen.getString(R.string.item_option_move_down))
        assertEquals(listOf("Flat Share", "Quiet Valley"), screen.names())
        screen.tile(1).performClick()
        choose(screen.getString(R.string.item_option_rename))
        type("Calm Valley")
        assertEquals(listOf("Flat Share", "Calm Valley"), screen.names())
        screen.tile(0).performClick()
        // Hiding the tile at index 0 hides Flat Share, which is stored as HIDDEN_SERIES [2101].
        choose(screen.getString(R.string.item_option_hide))
        assertEquals(listOf("Calm Valley"), screen.names())
        assertEquals(screen.getString(R.string.toast_series_hidden), ShadowToast.getTextOfLatestToast())
        assertEquals("[2101]", prefs("TVPLUSPRO_SETTINGS_$pid").getString("HIDDEN_SERIES", null))
        assertEquals("[2101,2001]", prefs("TVPLUSPRO_ORDERS_$pid").getString("ORDER_SERIES_ALL_SERIES_ID", null))
    }

    @Test
    fun aSeriesRenamedInTheFavouritesOrAGroupKeepsItsNewNameThere() {
        // The favourites and the group "Mine" (id CUSTOM_1) each store their own JSON copy of
        // Quiet Valley, serialised with Gson from the series the screen loaded.
        val valley = com.google.gson.Gson().toJson(listOf(series().currentDisplayedSeries[0]))
        prefs("TVPLUSPRO_FAV_SERIES_$pid").edit().putString("FAV_SERIES", valley).commit()
        prefs("TVPLUSPRO_CUSTOM_GROUPS_SERIES_$pid").edit().putString("GROUPS", "[{\"category_id\":\"CUSTOM_1\",\"category_name\":\"Mine\"}]").commit()
        prefs("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_SERIES_$pid").edit().putString("CHANNELS_CUSTOM_1", valley).commit()
        val screen = series()
        // Each copy keeps its own name: after Favourites renames it to Calm Valley, Mine still
        // shows Quiet Valley until Mine renames it to Still Valley. The star shows in both,
        // because the series is a favourite.
        for ((category, name) in listOf("Favourites" to "Calm Valley", "Mine" to "Still Valley")) {
            screen.open(category)
            waitUntil { screen.names() == listOf("⭐ Quiet Valley") }
            screen.tile(0).performClick()
            choose(screen.getString(R.string.item_option_rename))
            type(name)
            screen.open(category)
            waitUntil { screen.names() == listOf("⭐ $name") }
        }
    }

    @Test
    fun aHiddenOrRenamedSeriesIsSearchedAsItIsNow() {
        val screen = series()
        screen.open("All")
        waitUntil { screen.names().size == 2 }
        // Both series contain "l", and the wait also requires the global search cache to be built,
        // so the later search could reuse it.
        screen.etSearch.setText("l")
        waitUntil { screen.names().size == 2 && screen.globalSeriesRamCache != null }
        screen.etSearch.setText("")
        waitUntil { screen.names() == listOf("Quiet Valley", "Flat Share") }
        screen.tile(0).performClick()
        choose(screen.getString(R.string.item_option_rename))
        // The rename and the hide happen after the cache is built.
        type("Calm Hill")
        screen.tile(1).performClick()
        choose(screen.getString(R.string.item_option_hide))
        screen.open("Favourites")
        // Searching "l" from Favourites returns only Calm Hill, so the search sees the current
        // name and leaves the series hidden since the cache was built.
        screen.etSearch.setText("l")
        waitUntil { screen.names() == listOf("Calm Hill") }
    }

    @Test
    fun aSearchResultFavouredLeavesTheOpenCategoryAsItWas() {
        val screen = series()
        screen.etSearch.setText("flat")
        waitUntil { screen.names() == listOf("Flat Share") }
        screen.tile(0).performClick()
        choose(screen.getString(R.string.btn_add_favorite))
        // Favouring a search result adds one favourite.
        assertEquals(1, screen.getFavorites().size)
        screen.etSearch.setText("")
        waitUntil { screen.names() == listOf("Quiet Valley") }
        // No order is saved for category 20 (Drama Series, the open one, as the lock test shows),
        // so favouring from search leaves that category's order untouched.
        assertFalse(prefs("TVPLUSPRO_ORDERS_$pid").contains("ORDER_SERIES_20"))
    }

    @Test
    fun categoriesAreFavouredMovedRenamedHiddenAndLockedWithThePin() {
        val screen = series()
        // drop(3) skips All, Favourites and Add group; a starred category sorts before the others.
        screen.category("Comedy Series")
        choose(screen.getString(R.string.btn_add_favorite))
        waitUntil { screen.categoryNames().drop(3) == listOf("⭐ Comedy Series", "Drama Series") }
        screen.category("Drama Series")
        // Moving Drama Series up puts it above the starred one, but after the rename the starred
        // category sorts first again.
        choose(screen.getString(R.string.category_option_move_up))
        assertEquals(listOf("Drama Series", "⭐ Comedy Series"), screen.categoryNames().drop(3))
        screen.category("Drama Series")
        choose(screen.getString(R.string.category_option_rename))
        type("Dramas")
        waitUntil { screen.categoryNames().drop(3) == listOf("⭐ Comedy Series", "Dramas") }

        screen.category("Dramas")
        choose(screen.getString(R.string.btn_lock_category))
        // The PIN locks category 20. A wrong PIN gives the incorrect-PIN toast and opens nothing,
        // while the right one shows the category's series.
        type("4321")
        assertTrue(screen.isCategoryLocked("20"))
        screen.open("⭐ Comedy Series")
        waitUntil { screen.names() == listOf("Flat Share") }
        screen.open("Dramas")
        type("1111")
        assertEquals(screen.getString(R.string.toast_pin_incorrect), ShadowToast.getTextOfLatestToast())
        screen.open("Dramas")
        type("4321")
        waitUntil { screen.names() == listOf("Quiet Valley") }

        screen.category("⭐ Comedy Series")
        choose(screen.getString(R.string.category_option_hide))
        waitUntil { screen.categoryNames().drop(3) == listOf("Dramas") }
        // Hiding the starred Comedy Series stores its id as a JSON string array, ["21"].
        assertEquals("[\"21\"]", prefs("TVPLUSPRO_SETTINGS_$pid").getString("HIDDEN_CATEGORIES_SERIES", null))
    }

    @Test
    fun customGroupsAreCreatedFilledRenamedAndDeleted() {
        val screen = series()
        screen.category("Add group")
        // Clicking Add group starts the groups screen instead of opening a dialog.
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(MySeriesGroupsActivity::class.java.name, next.component!!.className)

        val groups = Robolectric.buildActivity(MySeriesGroupsActivity::class.java, next).setup().get()
        val list = groups.findViewById<RecyclerView>(R.id.rv_my_groups_list)
        shadowOf(groups.mainLooper).idle()
        // Row 0 starts a new group and asks for its name; the new group is then clicked at row 2,
        // and item 0 of its dialog opens the manage screen.
        list.layoutManager!!.findViewByPosition(0)!!.performClick()
        type("Weekend")
        shadowOf(groups.mainLooper).idle()
        list.layoutManager!!.findViewByPosition(2)!!.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val manageIntent = shadowOf(groups).nextStartedActivity
        assertEquals(ManageSeriesGroupActivity::class.java.name, manageIntent.component!!.className)

        val manage = Robolectric.buildActivity(ManageSeriesGroupActivity::class.java, manageIntent).setup().get()
        val pick = manage.findViewById<RecyclerView>(R.id.rv_category_channels)
        // The manage screen lists one series to pick from.
        waitUntil { pick.adapter!!.itemCount == 1 }

        // A row bound to a series whose cover is still loading, then rebound to one without a cover, keeps the placeholder
        val rows = listOf(SeriesItem(series_id = 8, name = "Loading", cover = "${StubServers.xtreamUrl}/images/quiet-valley.png?${System.nanoTime()}"), SeriesItem(series_id = 9, name = "No cover"))
        val adapter = manage.SelectableSeriesAdapter(manage, rows, emptyList()) { _, _ -> }
        val row = adapter.createViewHolder(pick, 0)
        manage.addContentView(row.itemView, android.view.ViewGroup.LayoutParams(200, 300))
        shadowOf(manage.mainLooper).idle()
        adapter.bindViewHolder(row, 0)
        // Rebinding to the coverless row while the cover still loads must leave the placeholder.
        // About three seconds of idling give the old load time to finish, and the drawable must
        // still be the same object.
        adapter.bindViewHolder(row, 1)
        val placeholder = row.imgPoster.drawable
        repeat(60) { shadowOf(manage.mainLooper).idle(); Thread.sleep(50) }
        assertSame(placeholder, row.imgPoster.drawable)

        manage.findViewById<View>(R.id.btn_add_all_channels).performClick()
        manage.findViewById<View>(R.id.btn_complete).performClick()
        assertTrue(manage.isFinishing)

        val again = series()
        // The new group is listed starred at row 3 with one series, the one added with add all.
        assertEquals("⭐ Weekend", again.categoryNames()[3])
        assertEquals(1, again.categoriesList[3].seriesCount)
        again.open("⭐ Weekend")
        waitUntil { again.names() == listOf("⭐ Quiet Valley") }
        again.category("⭐ Weekend")
        choose(again.getString(R.string.category_option_rename))
        type("Sunday")
        waitUntil { again.categoryNames()[3] == "⭐ Sunday" }
        again.category("⭐ Sunday")
        choose(again.getString(R.string.category_option_delete))
        waitUntil { again.categoryNames().none { it == "⭐ Sunday" } }
        // Deleting the only group leaves the stored group list as an empty JSON array.
        assertEquals("[]", prefs("TVPLUSPRO_CUSTOM_GROUPS_SERIES_$pid").getString("GROUPS", null))
    }

    @Test
    fun theDemoPlaylistShowsItsSeries() {
        // With the demo identity, only the three fixed categories are listed, and the series name
        // comes from a string resource.
        identity("demo://playlist", "demo_playlist_12345")
        val screen = series()
        assertEquals(listOf("All", "Favourites", "Add group"), screen.categoryNames())
        assertEquals(listOf(app.getString(R.string.demo_series_1)), screen.names())
    }

    // ---- rules ----

    @Test
    fun theSavedSeriesOrderComesFirstAndUnknownSeriesFollowInTheirOrder() {
        val screen = series()
        val s = (1..4).map { SeriesItem(series_id = it, name = "s$it") }
        prefs("TVPLUSPRO_ORDERS_$pid").edit().putString("ORDER_SERIES_x", "[3,9,1]").commit()
        // Saved order [3,9,1]: 3 and 1 come first in that order, the unknown 9 is skipped, and 2
        // and 4 follow in input order. Key "y" has no saved order, so the input order stays.
        assertEquals(listOf(3, 1, 2, 4), screen.applySeriesCustomOrder("x", s.toMutableList()).map { it.series_id })
        assertEquals(listOf(1, 2, 3, 4), screen.applySeriesCustomOrder("y", s.toMutableList()).map { it.series_id })
    }

    @Test
    fun categoriesSortByTheGlobalOrderWithStarredOnesBeforeTheRest() {
        val screen = series()
        val cats = listOf("b" to "beta", "a" to "Alpha", "c" to "gamma").map { SeriesCategory(it.first, it.second) }
        prefs("TVPLUSPRO_FAVORITES_$pid").edit().putString("FAV_CATEGORIES_SERIES", "[\"c\"]").commit()
        prefs("TVPLUSPRO_ORDERS_$pid").edit().putString("ORDER_CATEGORIES_SERIES", "[\"b\"]").commit()
        // Favourite c comes first, starred, then the saved order puts b before a. With a_z or z_a
        // in the global setting, the name sort decides instead, and the starred category still
        // stays first.
        assertEquals(listOf("⭐ gamma", "beta", "Alpha"), screen.processCategories(cats).drop(3).map { it.category_name })
        prefs("TVPLUSPRO_SETTINGS").edit().putString("GLOBAL_CATEGORY_ORDER", "a_z").commit()
        assertEquals(listOf("⭐ gamma", "Alpha", "beta"), screen.processCategories(cats).drop(3).map { it.category_name })
        prefs("TVPLUSPRO_SETTINGS").edit().putString("GLOBAL_CATEGORY_ORDER", "z_a").commit()
        assertEquals(listOf("⭐ gamma", "beta", "Alpha"), screen.processCategories(cats).drop(3).map { it.category_name })
    }
}
