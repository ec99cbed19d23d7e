/*
 * Drives the movies screen under Robolectric against a playlist parsed from the StubServers viewer
 * URL. It checks categories, movie lists, search, favourites, hiding, renaming, ordering, PIN
 * locks and custom groups. setUp saves the playlist identity under pid and blocks until
 * M3UParser.parseAndSave reports done, so every test starts with parsed data. The helpers open the
 * screen, click category and movie tiles, and answer the option, list and text dialogs those
 * clicks raise, idling the main looper afterwards so results apply before assertions. Tests seed
 * or read per-playlist SharedPreferences files whose names end in pid, then compare both the
 * visible lists and the stored values.
 */
package com.pelvavex.movies

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class MoviesTest {

    /**
     * A getter, so each use reads the current Robolectric application rather than one captured
     * when the test instance was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Playlist id saved by setUp; the per-playlist preference files used below carry it as a
     * suffix, e.g. TVPLUSPRO_SETTINGS_movies_pl.
     */
    private val pid = "movies_pl"

    @Before
    fun setUp() {
        writeLicence()
        StubServers.start()
        com.pelvavex.TestSupport.freshWorkManager()
        // Privacy mode lives in the shared settings file without the pid suffix and is set before
        // any screen is built.
        app.getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE).edit().putString("PRIVACY_MODE_ENABLED", "no").commit()
        // theDemoPlaylistShowsItsMovie overwrites these same two keys and then sees a different
        // playlist, so the screen takes its playlist from here.
        identity(StubServers.getPhpUrl("viewer", "open123"), pid)
        var done = false
        // Parsing is asynchronous: the progress callback is ignored and the completion callback
        // only flips done, which waitUntil(30) polls so no test starts before the data is saved.
        M3UParser.parseAndSave(app, StubServers.getPhpUrl("viewer", "open123"), {}) { _, _, _ -> done = true }
        waitUntil(30) { done }
    }

    private fun identity(url: String, id: String) {
        app.getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE).edit()
            .putString("SAVED_PLAYLIST_URL", url).putString("SAVED_PLAYLIST_ID", id).commit()
    }

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Categories and movies load asynchronously, so the new activity is returned only once both
     * the category list and the displayed movies are non-empty.
     */
    private fun movies(): MoviesActivity {
        val screen = Robolectric.buildActivity(MoviesActivity::class.java).setup().get()
        waitUntil { screen.categoriesList.isNotEmpty() && screen.names().isNotEmpty() }
        return screen
    }

    private fun MoviesActivity.names() = currentDisplayedMovies.map { it.name }
    private fun MoviesActivity.categoryNames() = categoriesList.map { it.category_name }
    /**
     * Works only for laid-out positions; the !! fails the test for a tile that is off screen or
     * not yet bound.
     */
    private fun MoviesActivity.tile(i: Int) = gridMovies.layoutManager!!.findViewByPosition(i)!!

    /**
     * findViewByPosition only finds laid-out rows, hence idle, scroll to the row, idle again, then
     * click. An unknown name gives index -1 and the !! throws. The click raises the category
     * options dialog that choose answers.
     */
    private fun MoviesActivity.category(name: String) {
        shadowOf(mainLooper).idle()
        val index = categoriesList.indexOfFirst { it.category_name == name }
        listCategories.scrollToPosition(index)
        shadowOf(mainLooper).idle()
        listCategories.layoutManager!!.findViewByPosition(index)!!.performClick()
    }

    /** Chooses an option tile in the latest options dialog. */
    private fun choose(label: String) {
        // getLatestDialog returns the last dialog shown, so this must follow the click that raised
        // it. The label's TextView sits inside the option tile, so its parent view is clicked.
        val options = (ShadowDialog.getLatestDialog() as Dialog).window!!.decorView
        waitUntil { options.withText(label) != null }
        (options.withText(label)!!.parent as View).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Chooses an item in the latest list dialog (the groups screen's). */
    private fun chooseItem(label: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // A missing label fails with the full item list in the message; otherwise the first item
        // with that text is clicked by index.
        val items = shadowOf(dialog).items.map { it.toString() }
        assertTrue("$label in $items", label in items)
        shadowOf(dialog).clickOnItem(items.indexOf(label))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Types into the latest text dialog (rename, PIN) and confirms. */
    private fun type(text: String) {
        // Expects the dialog's custom view to be the EditText itself; the positive button
        // confirms, and idling the looper lets the result apply before the caller asserts.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Opening a category takes two steps: clicking its row shows the options dialog, and the play
     * option loads its movies.
     */
    private fun MoviesActivity.open(name: String) {
        category(name)
        choose(getString(R.string.category_option_play))
    }

    @Test
    fun homeOpensMoviesWhichShowsItsCategoriesAndTheFirstCategorysMovies() {
        // Only the class name of the intent started by the home screen's movies button is checked;
        // the movies screen is then built on its own.
        val home = Robolectric.buildActivity(com.pelvavex.settings.MainActivity::class.java).setup().get()
        home.findViewById<android.view.View>(R.id.btn_movies).performClick()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(MoviesActivity::class.java.name, next.component!!.className)

        val screen = movies()
        // Three fixed entries come first, then the playlist's categories. All counts 4, the sum of
        // the two categories' 2 + 2, while Favourites and Add group count 0.
        assertEquals(listOf("All", "Favourites", "Add group", "Action Movies", "Family Movies"), screen.categoryNames())
        assertEquals(listOf(4, 0, 0, 2, 2), screen.categoriesList.map { it.movieCount })
        // On opening, the first playlist category is selected rather than All, so only its two
        // movies are shown.
        assertEquals("Action Movies", screen.categoriesList[screen.categoryAdapter.selectedPosition].category_name)
        assertEquals(listOf("Open Sky", "Iron Harbour"), screen.names())
        // Tile numbers are 1-based: the tile at position 1 shows "2".
        assertEquals("2", screen.tile(1).findViewById<TextView>(R.id.tv_channel_number).text.toString())

        screen.open("All")
        waitUntil { screen.names().size == 4 }
        // Each navigation button starts its activity; only the class of the next started intent is
        // checked.
        screen.findViewById<android.view.View>(R.id.nav_home).performClick()
        assertEquals(com.pelvavex.settings.MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.findViewById<android.view.View>(R.id.nav_live).performClick()
        assertEquals(com.pelvavex.live.LiveActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun aCategorysMoviesComeWithHiddenRenamedAndOrderedOnesApplied() {
        // Hiding and renaming are keyed by stream id and written before the screen is built, so
        // they already apply on the first load.
        prefs("TVPLUSPRO_SETTINGS_$pid").edit().putString("HIDDEN_MOVIES", "[1101]").commit()
        prefs("TVPLUSPRO_NAMES_MOVIES_$pid").edit().putString("NAME_1001", "Blue Sky").commit()
        val screen = movies()
        // The order is written after loading and is keyed by category id (10 is Action Movies, as
        // isCategoryLocked("10") shows below). It only shows once the category is opened again.
        val ironHarbour = screen.currentDisplayedMovies[1].stream_id
        prefs("TVPLUSPRO_ORDERS_$pid").edit().putString("ORDER_MOVIES_10", "[$ironHarbour]").commit()
        screen.open("Family Movies")
        waitUntil { screen.names() == listOf("Garden of Lights") }
        screen.open("Action Movies")
        // Iron Harbour is first because it is in the saved order; the unlisted, renamed Open Sky
        // follows.
        waitUntil { screen.names() == listOf("Iron Harbour", "Blue Sky") }
    }

    @Test
    fun theGlobalSearchFindsMoviesOfEveryCategoryAndBackResetsIt() {
        val screen = movies()
        // Search covers every category: "the" finds The Lost Kite from Family Movies while Action
        // Movies is open. "garden" matching "Garden of Lights" shows that case is ignored.
        screen.etSearch.setText("the")
        waitUntil { screen.names() == listOf("The Lost Kite") }
        screen.etSearch.setText("")
        waitUntil { screen.names() == listOf("Open Sky", "Iron Harbour") }
        screen.etSearch.setText("garden")
        waitUntil { screen.names() == listOf("Garden of Lights") }
        // With the search field focused, back clears the text and restores the open category's
        // list at once, since the asserts do not wait.
        screen.etSearch.requestFocus()
        screen.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf("Open Sky", "Iron Harbour"), screen.names())
        assertEquals("", screen.etSearch.text.toString())
    }

    @Test
    fun aFavouriteMovieIsStarredAndShownInFavourites() {
        val screen = movies()
        // Starring puts the movie first with a ⭐ prefix, stores the favourites total under
        // FAV_MOVIES_ID, and the Favourites row at position 1 shows that count.
        screen.tile(1).performClick()
        choose(screen.getString(R.string.item_option_add_favorite))
        waitUntil { screen.names() == listOf("⭐ Iron Harbour", "Open Sky") }
        assertEquals(screen.getString(R.string.toast_added_favorite), ShadowToast.getTextOfLatestToast())
        assertEquals(1, prefs("TVPLUSPRO_COUNTS_MOVIES_$pid").getInt("FAV_MOVIES_ID", 0))
        assertEquals("1", screen.listCategories.layoutManager!!.findViewByPosition(1)!!.findViewById<TextView>(R.id.tv_category_count).text.toString())

        screen.open("Favourites")
        waitUntil { screen.names() == listOf("⭐ Iron Harbour") }
        // Removing a favourite from inside Favourites empties the list.
        screen.tile(0).performClick()
        choose(screen.getString(R.string.btn_remove_favorite))
        waitUntil { screen.names().isEmpty() }
    }

    @Test
    fun moviesAreHiddenRenamedAndMoved() {
        val screen = movies()
        // Move down, rename and hide all apply synchronously, as the asserts do not wait. Hiding
        // Iron Harbour stores its id as the JSON array [1002].
        screen.tile(0).performClick()
        choose(screen.getString(R.string.item_option_move_down))
        assertEquals(listOf("Iron Harbour", "Open Sky"), screen.names())
        screen.tile(1).performClick()
        choose(screen.getString(R.string.item_option_rename))
        type("Wide Sky")
        assertEquals(listOf("Iron Harbour", "Wide Sky"), screen.names())
        screen.tile(0).performClick()
        choose(screen.getString(R.string.item_option_hide))
        assertEquals(listOf("Wide Sky"), screen.names())
        assertEquals(screen.getString(R.string.toast_movie_hidden), ShadowToast.getTextOfLatestToast())
        assertEquals("[1002]", prefs("TVPLUSPRO_SETTINGS_$pid").getString("HIDDEN_MOVIES", null))

        // What was set survives a new screen
        val again = movies()
        assertEquals(listOf("Wide Sky"), again.names())
    }

    @Test
    fun aMovieRenamedInTheFavouritesOrAGroupKeepsItsNewNameThere() {
        // The favourite and the group CUSTOM_1 named Mine are seeded with a Gson copy of Open Sky
        // taken from a first screen, so both hold the same stored movie.
        val sky = com.google.gson.Gson().toJson(listOf(movies().currentDisplayedMovies[0]))
        prefs("TVPLUSPRO_FAV_MOVIES_$pid").edit().putString("FAV_MOVIES", sky).commit()
        prefs("TVPLUSPRO_CUSTOM_GROUPS_MOVIES_$pid").edit().putString("GROUPS", "[{\"category_id\":\"CUSTOM_1\",\"category_name\":\"Mine\"}]").commit()
        prefs("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_MOVIES_$pid").edit().putString("CHANNELS_CUSTOM_1", sky).commit()
        val screen = movies()
        // Mine still shows ⭐ Open Sky after it was renamed Wide Sky in Favourites, so a rename
        // made in one of these lists stays in that list only.
        for ((category, name) in listOf("Favourites" to "Wide Sky", "Mine" to "Clear Sky")) {
            screen.open(category)
            waitUntil { screen.names() == listOf("⭐ Open Sky") }
            screen.tile(0).performClick()
            choose(screen.getString(R.string.item_option_rename))
            type(name)
            screen.open(category)
            waitUntil { screen.names() == listOf("⭐ $name") }
        }
    }

    @Test
    fun aHiddenOrRenamedMovieIsSearchedAsItIsNow() {
        // "o" matches all four titles. After Open Sky becomes Wide Sky (no o) and Iron Harbour is
        // hidden, only the two Family titles match. The comparison is by set because their order
        // is not checked.
        val screen = movies()
        screen.etSearch.setText("o")
        waitUntil { screen.names().size == 4 }
        screen.etSearch.setText("")
        waitUntil { screen.names() == listOf("Open Sky", "Iron Harbour") }
        screen.tile(0).performClick()
        choose(screen.getString(R.string.item_option_rename))
        type("Wide Sky")
        screen.tile(1).performClick()
        choose(screen.getString(R.string.item_option_hide))
        screen.etSearch.setText("o")
        waitUntil { screen.names().toSet() == setOf("The Lost Kite", "Garden of Lights") }
    }

    @Test
    fun aSearchResultFavouredLeavesTheOpenCategoryAsItWas() {
        val screen = movies()
        // Starring from a search result must not write an order for the open category, so no
        // ORDER_MOVIES_10 key may exist afterwards.
        screen.etSearch.setText("garden")
        waitUntil { screen.names() == listOf("Garden of Lights") }
        screen.tile(0).performClick()
        choose(screen.getString(R.string.item_option_add_favorite))
        waitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.toast_added_favorite) }
        screen.etSearch.setText("")
        waitUntil { screen.names() == listOf("Open Sky", "Iron Harbour") }
        assertFalse(prefs("TVPLUSPRO_ORDERS_$pid").contains("ORDER_MOVIES_10"))
    }

    @Test
    fun categoriesAreFavouredMovedRenamedHiddenAndLockedWithThePin() {
        val screen = movies()
        // Category lists are compared from index 3, past All, Favourites and Add group. Starring
        // Family Movies puts it ahead of Action Movies with a ⭐ prefix.
        screen.category("Family Movies")
        choose(screen.getString(R.string.btn_add_favorite))
        waitUntil { screen.categoryNames().drop(3) == listOf("⭐ Family Movies", "Action Movies") }
        screen.category("Action Movies")
        choose(screen.getString(R.string.category_option_move_up))
        assertEquals(listOf("Action Movies", "⭐ Family Movies"), screen.categoryNames().drop(3))
        screen.category("Action Movies")
        choose(screen.getString(R.string.category_option_rename))
        // After the rename the starred category is first again, the same starred-first rule that
        // processCategories follows in the last test.
        type("Thrills")
        waitUntil { screen.categoryNames().drop(3) == listOf("⭐ Family Movies", "Thrills") }

        // Locking asks for a new PIN first; opening the locked category asks for it again
        screen.category("Thrills")
        choose(screen.getString(R.string.btn_lock_category))
        // Locking asks for a new PIN, and the lock is then recorded against category id 10.
        type("4321")
        assertTrue(screen.isCategoryLocked("10"))
        screen.open("⭐ Family Movies")
        waitUntil { screen.names() == listOf("The Lost Kite", "Garden of Lights") }
        screen.open("Thrills")
        // A wrong PIN gives the incorrect-PIN toast and leaves the locked category closed; the
        // right one opens it.
        type("1111")
        assertEquals(screen.getString(R.string.toast_pin_incorrect), ShadowToast.getTextOfLatestToast())
        screen.open("Thrills")
        type("4321")
        waitUntil { screen.names() == listOf("Open Sky", "Iron Harbour") }

        screen.category("⭐ Family Movies")
        choose(screen.getString(R.string.category_option_hide))
        waitUntil { screen.categoryNames().drop(3) == listOf("Thrills") }
    }

    @Test
    fun customGroupsAreCreatedFilledRenamedAndDeleted() {
        val screen = movies()
        // The Add group row starts MyMovieGroupsActivity instead of showing an options dialog.
        screen.category("Add group")
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(MyMovieGroupsActivity::class.java.name, next.component!!.className)

        val groups = Robolectric.buildActivity(MyMovieGroupsActivity::class.java, next).setup().get()
        val list = groups.findViewById<RecyclerView>(R.id.rv_my_groups_list)
        shadowOf(groups.mainLooper).idle()
        // Row 0 creates a group named through a text dialog; position 2 is then clicked as the new
        // group's row.
        list.layoutManager!!.findViewByPosition(0)!!.performClick()
        type("Weekend")
        shadowOf(groups.mainLooper).idle()
        list.layoutManager!!.findViewByPosition(2)!!.performClick()
        chooseItem(groups.getString(R.string.option_open))
        val manageIntent = shadowOf(groups).nextStartedActivity
        assertEquals(ManageMovieGroupActivity::class.java.name, manageIntent.component!!.className)

        val manage = Robolectric.buildActivity(ManageMovieGroupActivity::class.java, manageIntent).setup().get()
        val pick = manage.findViewById<RecyclerView>(R.id.rv_category_channels)
        // The picker for the group lists two movies; adding all of them and completing finishes
        // the activity.
        waitUntil { pick.adapter!!.itemCount == 2 }
        manage.findViewById<android.view.View>(R.id.btn_add_all_channels).performClick()
        manage.findViewById<android.view.View>(R.id.btn_complete).performClick()
        assertTrue(manage.isFinishing)

        // Back on the movies screen the group is a category with its movies
        val again = movies()
        // The group appears at index 3 with a ⭐ prefix and a count of 2, and its movies are shown
        // starred.
        assertEquals("⭐ Weekend", again.categoryNames()[3])
        assertEquals(2, again.categoriesList[3].movieCount)
        again.open("⭐ Weekend")
        waitUntil { again.names() == listOf("⭐ Open Sky", "⭐ Iron Harbour") }
        again.category("⭐ Weekend")
        choose(again.getString(R.string.category_option_rename))
        type("Sunday")
        waitUntil { again.categoryNames()[3] == "⭐ Sunday" }
        again.category("⭐ Sunday")
        choose(again.getString(R.string.category_option_delete))
        waitUntil { again.categoryNames().none { it == "⭐ Sunday" } }
        // Deleting the only group leaves an empty JSON array in the per-playlist groups file.
        assertEquals("[]", prefs("TVPLUSPRO_CUSTOM_GROUPS_MOVIES_$pid").getString("GROUPS", null))
    }

    @Test
    fun theDemoPlaylistShowsItsMovie() {
        // The demo identity yields only the three fixed categories and one movie whose name comes
        // from resources.
        identity("demo://playlist", "demo_playlist_12345")
        val screen = movies()
        assertEquals(listOf("All", "Favourites", "Add group"), screen.categoryNames())
        assertEquals(listOf(app.getString(R.string.demo_movie_1)), screen.names())
    }

    // ---- rules ----

    @Test
    fun theSavedMovieOrderComesFirstAndUnknownMoviesFollowInTheirOrder() {
        val screen = movies()
        // With the saved order [3,9,1] under key x: 3 and 1 come first, 9 is skipped as absent,
        // and the unlisted 2 and 4 follow in input order. Key y has no saved order, so the input
        // is kept.
        val m = (1..4).map { VodStreamModel(stream_id = it, name = "m$it") }
        prefs("TVPLUSPRO_ORDERS_$pid").edit().putString("ORDER_MOVIES_x", "[3,9,1]").commit()
        assertEquals(listOf(3, 1, 2, 4), screen.applyMovieCustomOrder("x", m.toMutableList()).map { it.stream_id })
        assertEquals(listOf(1, 2, 3, 4), screen.applyMovieCustomOrder("y", m.toMutableList()).map { it.stream_id })
    }

    @Test
    fun hiddenAndRenamedMoviesAreKeyedByTheirXtreamIdOrTheHashOfAnOtherName() {
        val screen = movies()
        prefs("TVPLUSPRO_SETTINGS_$pid").edit().putString("HIDDEN_MOVIES", "[7,${"clip".hashCode()}]").commit()
        prefs("TVPLUSPRO_NAMES_MOVIES_$pid").edit().putString("NAME_8", "Eight").commit()
        val m = listOf("http://h/movie/u/p/7.mp4", "http://h/movie/u/p/8.mkv", "http://h/clip", "http://h/movie/u/p/9.v1.mp4")
            .mapIndexed { i, url -> VodStreamModel(stream_id = i, name = "n$i", url = url) }
        assertEquals(listOf("Eight", "n3"), screen.filterHiddenMoviesAndRename(m).map { it.name })
    }

    @Test
    fun categoriesSortByTheGlobalOrderWithStarredOnesBeforeTheRest() {
        val screen = movies()
        // Starred c is always first. The rest follow the saved ORDER_CATEGORIES_MOVIES by default
        // (b, then a); GLOBAL_CATEGORY_ORDER in the unsuffixed settings file gives Alpha, beta for
        // a_z and beta, Alpha for z_a.
        val cats = listOf("b" to "beta", "a" to "Alpha", "c" to "gamma").map { VodCategoryModel(it.first, it.second) }
        prefs("TVPLUSPRO_FAVORITES_$pid").edit().putString("FAV_CATEGORIES_MOVIES", "[\"c\"]").commit()
        prefs("TVPLUSPRO_ORDERS_$pid").edit().putString("ORDER_CATEGORIES_MOVIES", "[\"b\"]").commit()
        assertEquals(listOf("⭐ gamma", "beta", "Alpha"), screen.processCategories(cats).drop(3).map { it.category_name })
        prefs("TVPLUSPRO_SETTINGS").edit().putString("GLOBAL_CATEGORY_ORDER", "a_z").commit()
        assertEquals(listOf("⭐ gamma", "Alpha", "beta"), screen.processCategories(cats).drop(3).map { it.category_name })
        prefs("TVPLUSPRO_SETTINGS").edit().putString("GLOBAL_CATEGORY_ORDER", "z_a").commit()
        assertEquals(listOf("⭐ gamma", "beta", "Alpha"), screen.processCategories(cats).drop(3).map { it.category_name })
    }
}
