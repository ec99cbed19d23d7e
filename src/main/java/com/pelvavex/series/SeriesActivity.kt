/*
 * Runs the series screen: a category column filled from the local database and shaped by
 * per-playlist preferences, a five-column series grid, a search box, and bottom option dialogs for
 * categories and series. Every preferences file except the identity one is named after
 * playlistUniqueId, so onCreate sets that id before anything reads or writes settings. Categories
 * are read on an IO coroutine, processed, and handed to applyReorderedCategories on the main
 * thread. Series lists, search results, details and TMDB data are loaded by helper functions that
 * are given this activity. Favourites, custom groups, hidden items, renames, locks and orders are
 * stored as Gson JSON strings; each change rewrites the whole list and then reloads or redraws
 * what it affects.
 */
package com.pelvavex.series

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelvavex.R
import com.pelvavex.live.CompactDialogOptionsAdapter
import com.pelvavex.live.DialogOption
import com.pelvavex.live.LiveActivity
import com.pelvavex.movies.MoviesActivity
import com.pelvavex.settings.BaseActivity
import com.pelvavex.settings.showParentalPinDialog
import com.pelvavex.settings.showTextPrompt
import com.pelvavex.settings.DatabaseHelper
import com.pelvavex.settings.M3UParser
import com.pelvavex.settings.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import java.net.InetAddress
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Series: categories on the left (all, favourites, add-group, custom groups, starred and regular
 * categories), the series grid on the right, a global search, and the category and series options.
 */
class SeriesActivity : BaseActivity() {

    companion object {
        private const val TMDB_API_KEY = "YOUR_TMDB_API_KEY"
        /**
         * Built once on first use and kept in the companion. Every request gets a fixed User-Agent
         * header, with 5-second connect and read timeouts and a 15-second limit on a whole call.
         */
        val sharedClient: OkHttpClient by lazy {
            OkHttpClient.Builder().addInterceptor { chain -> chain.proceed(chain.request().newBuilder().header("User-Agent", "TVPlusPro").build()) }
                .callTimeout(15, TimeUnit.SECONDS).connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
        }
        /**
         * DNS-over-HTTPS resolver that sends its queries through sharedClient. The two bootstrap
         * addresses let it reach the resolver host without resolving that host's own name through
         * the system resolver first.
         */
        val sharedDns: DnsOverHttps by lazy {
            DnsOverHttps.Builder().client(sharedClient).url("https://cloudflare-dns.com/dns-query".toHttpUrl())
                .bootstrapDnsHosts(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("1.0.0.1")).build()
        }
    }

    lateinit var etSearch: EditText
    lateinit var gridSeries: RecyclerView
    lateinit var listCategories: RecyclerView
    private lateinit var navHome: TextView
    private lateinit var navLive: TextView
    private lateinit var navMovies: TextView
    private lateinit var navSeries: TextView
    private lateinit var btnBack: LinearLayout
    private lateinit var btnSideSearch: LinearLayout
    var categoryAdapter: CategorySeriesAdapter? = null
    private lateinit var seriesAdapter: SeriesAdapter

    /**
     * Id of the category whose series are on the grid; it is empty until a category is opened.
     * onResume, moveSeries, renameSeries and the series dialog branch on it.
     */
    var currentCategoryId = ""
    /**
     * The list the grid shows, numbered by updateSeriesGrid. moveSeries, renameSeries and
     * hideSeries edit it in place.
     */
    var currentDisplayedSeries: MutableList<SeriesItem> = mutableListOf()
    /**
     * Copy of the current category's list, kept in step with currentDisplayedSeries after each
     * move, rename and hide.
     */
    var currentCategorySeriesCache: MutableList<SeriesItem> = mutableListOf()
    /**
     * Category rows in shown order. openCategory and moveCategory take adapter positions from
     * their indexes here, so this list must match the adapter's order.
     */
    var categoriesList: MutableList<SeriesCategory> = mutableListOf()
    /**
     * Whole series list used for search, null until filled. Rename and hide set it back to null,
     * so the next search fetches it again.
     */
    var globalSeriesRamCache: List<SeriesItem>? = null
    /**
     * Suffix of every per-playlist preferences file; set in onCreate before any of them is opened.
     */
    var playlistUniqueId = "default"
    var isViewingFavorites = false
    /**
     * True until updateSeriesGrid first runs. onResume refetches favourites or a custom group only
     * after that.
     */
    var isFirstAppLoad = true
    /**
     * The pending search coroutine, cancelled by each new keystroke and on destroy.
     */
    private var searchJob: Job? = null
    /**
     * The one tracked dialog; each new option, prompt, PIN or info dialog dismisses it first.
     */
    private var activeDialog: Dialog? = null

    private val gson = Gson()
    /**
     * Not per-playlist: it holds the saved playlist URL and id from which playlistUniqueId is
     * derived.
     */
    private val identityPrefs get() = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
    /**
     * These are getters, not stored values, so each access opens the file for the current
     * playlistUniqueId.
     */
    private val playlistPrefs get() = getSharedPreferences("TVPLUSPRO_SETTINGS_$playlistUniqueId", Context.MODE_PRIVATE)
    private val orderPrefs get() = getSharedPreferences("TVPLUSPRO_ORDERS_$playlistUniqueId", Context.MODE_PRIVATE)
    private val namePrefs get() = getSharedPreferences("TVPLUSPRO_NAMES_SERIES_$playlistUniqueId", Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.series_activity_series)
        supportActionBar?.hide()

        val savedUrl = identityPrefs.getString("SAVED_PLAYLIST_URL", "") ?: ""
        playlistUniqueId = identityPrefs.getString("SAVED_PLAYLIST_ID", "") ?: ""
        // The saved id wins. Without it, the URL's hashCode string names the playlist; with
        // neither, the files use the suffix default.
        if (playlistUniqueId.isEmpty()) playlistUniqueId = if (savedUrl.isNotEmpty()) savedUrl.hashCode().toString() else "default"

        listCategories = findViewById(R.id.list_categories)
        gridSeries = findViewById(R.id.grid_series)
        etSearch = findViewById(R.id.et_search)
        etSearch.hint = getString(R.string.hint_search_series)
        navHome = findViewById(R.id.nav_home)
        navLive = findViewById(R.id.nav_live)
        navMovies = findViewById(R.id.nav_movies)
        navSeries = findViewById(R.id.nav_series)
        btnBack = findViewById(R.id.btn_back)
        btnSideSearch = findViewById(R.id.btn_side_search)

        // A tile click opens the series options dialog rather than playing the series.
        seriesAdapter = SeriesAdapter(this, emptyList()) { series -> showSeriesBottomDialog(series) }
        gridSeries.layoutManager = GridLayoutManager(this, 5)
        gridSeries.adapter = seriesAdapter
        // Item animations are off on both lists, so rebinding after moves and data updates is not
        // animated.
        gridSeries.itemAnimator = null
        listCategories.layoutManager = LinearLayoutManager(this)
        listCategories.itemAnimator = null

        onBackPressedDispatcher.addCallback(this, SeriesBackPressCallback(this))

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke cancels the previous search, so only the latest text is searched.
                val query = s.toString().trim().lowercase()
                searchJob?.cancel()
                searchJob = lifecycleScope.launch { applySearchQueryDelayed(query) }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        // Further setup runs in setupAfterCreate, after the adapters and the search listener
        // exist. Focus then starts on the Series tab.
        setupAfterCreate()
        navSeries.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // Groups, favourites and counts may have changed on the group and details screens.
        loadCategories()
        // Favourites and custom groups are read from stored lists that other screens edit, so only
        // those are fetched again. Nothing is refetched before the grid has been filled once.
        if (!isFirstAppLoad && (currentCategoryId == "FAV_SERIES_ID" || currentCategoryId.startsWith("CUSTOM_"))) {
            fetchSeriesForCategoryAPI(currentCategoryId)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so getIntent returns the one that brought this existing
        // instance back to the front.
        setIntent(intent)
    }

    override fun onDestroy() {
        // Stops a pending search and closes the tracked dialog before the window goes away.
        searchJob?.cancel()
        activeDialog?.dismiss()
        super.onDestroy()
    }

    internal fun setupNavigationClicks() {
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target screen forward
        // instead of stacking a new one.
        navHome.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
        navLive.setOnClickListener {
            startActivity(Intent(this, LiveActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
        navMovies.setOnClickListener {
            startActivity(Intent(this, MoviesActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
        // This screen is already Series.
        navSeries.setOnClickListener {}
    }

    internal fun setupExtraControls() {
        // Back goes through the dispatcher, so SeriesBackPressCallback decides what it does.
        btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        btnSideSearch.setOnClickListener { etSearch.requestFocus() }
    }

    // ---- categories ----

    /** Reads the playlist's series categories from the database and shows them processed. */
    fun loadCategories() {
        // The database query and the category processing both run off the main thread; only the
        // result is applied on Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val serverCategories = mutableListOf<SeriesCategory>()
            // use closes the database and the cursor even when the query throws.
            DatabaseHelper(this@SeriesActivity).getReadableDatabase(DatabaseHelper.DB_PASSWORD).use { db ->
                db.query("channels", null, "type = ? AND playlist_id = ?", arrayOf("series_category", playlistUniqueId), null, null, null).use {
                    while (it.moveToNext()) {
                        // Category rows keep the category id in the url column
                        serverCategories.add(SeriesCategory(it.getString(it.getColumnIndexOrThrow("url")), it.getString(it.getColumnIndexOrThrow("name"))))
                    }
                }
            }
            val processed = processCategories(serverCategories)
            // applyReorderedCategories receives the coroutine scope, this activity and the
            // processed rows.
            withContext(Dispatchers.Main) { applyReorderedCategories(this, this@SeriesActivity, processed) }
        }
    }

    /**
     * Fixed rows first, then custom groups, starred (favourite) categories and the rest; hidden
     * categories dropped, renamed ones renamed, sorted by GLOBAL_CATEGORY_ORDER or the saved order,
     * each with its series count.
     */
    internal fun processCategories(serverCategories: List<SeriesCategory>): MutableList<SeriesCategory> {
        // Hidden ids, renames and favourite ids are per playlist, but the sort choice is read from
        // the shared TVPLUSPRO_SETTINGS file.
        val hidden = getStringList(playlistPrefs, "HIDDEN_CATEGORIES_SERIES", HiddenCategoriesTypeToken())
        val names = getSharedPreferences("TVPLUSPRO_NAMES_CAT_SERIES_$playlistUniqueId", Context.MODE_PRIVATE)
        val favoriteIds = getFavoriteCategories()
        val active = serverCategories.filter { it.category_id !in hidden }
            .map { cat -> cat.copy(category_name = (names.getString("CAT_${cat.category_id}", null) ?: cat.category_name).replace("⭐ ", "")) }
        val favCats = active.filter { it.category_id in favoriteIds }.map { it.copy(category_name = "⭐ ${it.category_name}") }
        val regularCats = active.filter { it.category_id !in favoriteIds }
        // a_z and z_a sort each part with its comparator. Any other value, including the default
        // added, sorts both parts by the saved order, with unknown ids last.
        val (finalFav, finalReg) = when (getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE).getString("GLOBAL_CATEGORY_ORDER", "added")) {
            "a_z" -> favCats.sortedWith(CategoryNameIgnoringStarAscending()) to regularCats.sortedWith(CategoryNameAscending())
            "z_a" -> favCats.sortedWith(CategoryNameIgnoringStarDescending()) to regularCats.sortedWith(CategoryNameDescending())
            else -> applyCategoryCustomOrder(favCats) to applyCategoryCustomOrder(regularCats)
        }

        val counts = getSharedPreferences("TVPLUSPRO_COUNTS_SERIES_$playlistUniqueId", Context.MODE_PRIVATE)
        // The three fixed rows always come first in this order, then custom groups as stored, then
        // starred categories, then the rest. Favourites therefore stay above regular categories
        // whatever the sort.
        val list = mutableListOf(
            SeriesCategory("ALL_SERIES_ID", getString(R.string.all)),
            SeriesCategory("FAV_SERIES_ID", getString(R.string.favorite)),
            SeriesCategory("ADD_GROUP_ID", getString(R.string.add_group))
        )
        list.addAll(getCustomGroups())
        list.addAll(finalFav)
        list.addAll(finalReg)
        // Counts come from different places. All and playlist categories use the counts file.
        // Favourites and custom groups use the size of their stored lists. The add-group row is 0,
        // and its count is hidden by the adapter.
        return list.map { cat ->
            val count = when {
                cat.category_id == "ALL_SERIES_ID" -> counts.getInt("ALL_SERIES_ID", 0)
                cat.category_id == "FAV_SERIES_ID" -> getFavorites().size
                cat.category_id == "ADD_GROUP_ID" -> 0
                cat.category_id.startsWith("CUSTOM_") -> getCustomGroupSeries(cat.category_id).size
                else -> counts.getInt("COUNT_${cat.category_id}", 0)
            }
            cat.copy(seriesCount = count)
        }.toMutableList()
    }

    internal fun updateCategoryList(categories: List<SeriesCategory>) {
        // The adapter is created on the first call only; later calls hand it the new list, which
        // it copies.
        if (categoryAdapter == null) {
            categoryAdapter = CategorySeriesAdapter(this, categories) { category -> onCategoryItemClick(category) }
            listCategories.adapter = categoryAdapter
        } else {
            categoryAdapter!!.updateData(categories)
        }
    }

    private fun onCategoryItemClick(category: SeriesCategory) {
        // The add-group row opens the group screen directly instead of the options dialog.
        if (category.category_id == "ADD_GROUP_ID") {
            startActivity(Intent(this, MySeriesGroupsActivity::class.java))
        } else {
            showCategoryBottomDialog(category)
        }
    }

    /** Shows the category's series, after the PIN when it is locked. */
    private fun openCategory(category: SeriesCategory) {
        // Kept as a lambda so it can run at once or after a correct PIN.
        val open = {
            isViewingFavorites = category.category_id == "FAV_SERIES_ID"
            currentCategoryId = category.category_id
            val index = categoriesList.indexOfFirst { it.category_id == category.category_id }
            if (index != -1) {
                categoryAdapter?.setSelectedPosition(index)
                // setSelectedPosition redraws only the previous row, so the new row is redrawn
                // here.
                categoryAdapter?.notifyItemChanged(index)
            }
            fetchSeriesForCategoryAPI(currentCategoryId)
        }
        // A locked category opens only through the PIN dialog's success callback.
        if (isCategoryLocked(category.category_id)) checkOrSetPin(open) else open()
    }

    private fun showCategoryBottomDialog(category: SeriesCategory) {
        val id = category.category_id
        val isManual = id.startsWith("CUSTOM_")
        val isLocked = isCategoryLocked(id)
        val isFav = id in getFavoriteCategories()
        val dialog = optionsDialog(R.layout.live_dialog_category_options)
        val actions = mutableListOf<DialogOption>()
        actions.add(DialogOption(R.drawable.a_ic_play, getString(R.string.category_option_play)) { dialog.dismiss(); openCategory(category) })
        // Contents can be managed for custom groups and for favourites; both are passed with their
        // id as GROUP_ID and the shown name.
        if (isManual || id == "FAV_SERIES_ID") {
            actions.add(DialogOption(R.drawable.a_ic_search, getString(R.string.manage_channels)) {
                dialog.dismiss()
                startActivity(Intent(this, ManageSeriesGroupActivity::class.java).putExtra("GROUP_ID", id).putExtra("GROUP_NAME", category.category_name))
            })
        }
        // Favouriting and reordering apply only to playlist categories.
        if (id != "ALL_SERIES_ID" && id != "FAV_SERIES_ID" && !isManual) {
            actions.add(DialogOption(R.drawable.a_ic_star, getString(if (isFav) R.string.btn_remove_favorite else R.string.btn_add_favorite)) { dialog.dismiss(); toggleFavoriteCategory(id, isFav) })
            actions.add(DialogOption(R.drawable.a_ic_arrow_up, getString(R.string.category_option_move_up)) { dialog.dismiss(); moveCategory(category, -1) })
            actions.add(DialogOption(R.drawable.a_ic_arrow_down, getString(R.string.category_option_move_down)) { dialog.dismiss(); moveCategory(category, 1) })
        }
        // Every row but All and Favourites can be renamed, locked or hidden, and for a custom
        // group hide becomes delete. Toggling the lock asks for the PIN first in both directions.
        if (id != "ALL_SERIES_ID" && id != "FAV_SERIES_ID") {
            actions.add(DialogOption(R.drawable.a_ic_edit, getString(R.string.category_option_rename)) { dialog.dismiss(); renameCategory(category) })
            actions.add(DialogOption(R.drawable.a_ic_lock, getString(if (isLocked) R.string.btn_unlock_category else R.string.btn_lock_category)) {
                dialog.dismiss(); checkOrSetPin { toggleCategoryLock(id) }
            })
            actions.add(DialogOption(R.drawable.a_ic_hide, getString(if (isManual) R.string.category_option_delete else R.string.category_option_hide)) { dialog.dismiss(); hideCategory(category) })
        }
        // The dialog title drops the star from favourite and custom group names.
        showOptions(dialog, R.id.tv_cat_options_title, R.id.recycler_cat_options, category.category_name.replace("⭐ ", ""), actions)
    }

    /** A bottom dialog in the style of Live's option dialogs, from one of its layouts. */
    private fun optionsDialog(layout: Int): Dialog {
        // Keeps one tracked dialog open at a time by closing the previous one before building this
        // one.
        activeDialog?.dismiss()
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layoutInflater.inflate(layout, null))
        // Full width and anchored to the bottom. The window is transparent so the layout's own
        // background shows, with a 0.3 dim behind it.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setDimAmount(0.3f)
        return dialog
    }

    private fun showOptions(dialog: Dialog, titleId: Int, recyclerId: Int, title: String, actions: List<DialogOption>) {
        dialog.findViewById<TextView>(titleId).text = title
        val recyclerOptions = dialog.findViewById<RecyclerView>(recyclerId)
        // Up to four actions fill one row; more wrap into rows of six.
        recyclerOptions.layoutManager = GridLayoutManager(this, if (actions.size > 4) 6 else actions.size)
        recyclerOptions.adapter = CompactDialogOptionsAdapter(this, actions)
        // The identity check keeps a late dismissal of an older dialog from clearing a newer one
        // already stored.
        dialog.setOnDismissListener { if (activeDialog === dialog) activeDialog = null }
        activeDialog = dialog
        dialog.show()
    }

    private fun toggleFavoriteCategory(id: String, wasFav: Boolean) {
        // Rewrites the whole favourite-id list. loadCategories then rebuilds the rows, moving the
        // category into or out of the starred part.
        val favorites = getFavoriteCategories().toMutableList()
        if (wasFav) favorites.remove(id) else favorites.add(id)
        getSharedPreferences("TVPLUSPRO_FAVORITES_$playlistUniqueId", Context.MODE_PRIVATE).edit()
            .putString("FAV_CATEGORIES_SERIES", gson.toJson(favorites)).apply()
        Toast.makeText(this, getString(if (wasFav) R.string.toast_removed_favorite else R.string.toast_added_favorite), Toast.LENGTH_SHORT).show()
        loadCategories()
    }

    /** Moves a playlist category one row up (-1) or down (1), never above the fixed rows and groups. */
    private fun moveCategory(category: SeriesCategory, step: Int) {
        val index = categoriesList.indexOfFirst { it.category_id == category.category_id }
        // Example: fixed rows at 0 to 2 and two custom groups at 3 and 4 give firstMovable 5, so
        // the row at 5 cannot move up.
        val firstMovable = categoriesList.indexOfLast { it.category_id in FIXED_ROWS || it.category_id.startsWith("CUSTOM_") } + 1
        val target = index + step
        // A category not in the list, or a step past either end of the movable part, is ignored.
        if (index == -1 || target < firstMovable || target >= categoriesList.size) return
        Collections.swap(categoriesList, index, target)
        // Saves every id below the fixed rows, custom group ids included. applyCategoryCustomOrder
        // later sorts the starred and regular parts separately by this list.
        orderPrefs.edit().putString("ORDER_CATEGORIES_SERIES", gson.toJson(categoriesList.map { it.category_id }.filter { it !in FIXED_ROWS })).apply()
        val adapter = categoryAdapter ?: return
        // The highlight follows the swap: a selected moved row goes to target, and a selected
        // target row goes to the old index.
        if (adapter.selectedPosition == index) adapter.setSelectedPosition(target)
        else if (adapter.selectedPosition == target) adapter.setSelectedPosition(index)
        // Redraws from categoriesList without rereading the database.
        updateCategoryList(categoriesList)
    }

    private fun renameCategory(category: SeriesCategory) {
        // The prompt starts with the name without its star.
        askText(getString(R.string.dialog_rename_category), category.category_name.replace("⭐ ", "")) { newName ->
            if (category.category_id.startsWith("CUSTOM_")) {
                // Custom group names are stored with the star prefix and kept as stored by
                // processCategories. Playlist category renames go to the names file and are
                // star-stripped when applied.
                saveCustomGroups(getCustomGroups().map { if (it.category_id == category.category_id) it.copy(category_name = "⭐ $newName") else it })
            } else {
                getSharedPreferences("TVPLUSPRO_NAMES_CAT_SERIES_$playlistUniqueId", Context.MODE_PRIVATE).edit()
                    .putString("CAT_${category.category_id}", newName).apply()
            }
            Toast.makeText(this, getString(R.string.toast_category_renamed), Toast.LENGTH_SHORT).show()
            loadCategories()
        }
    }

    private fun toggleCategoryLock(id: String) {
        val locked = getStringList(playlistPrefs, "LOCKED_CATEGORIES_SERIES", LockedCategoriesTypeToken()).toMutableList()
        // remove reports whether the id was there, and that decides between unlock and lock.
        val wasLocked = locked.remove(id)
        if (!wasLocked) locked.add(id)
        playlistPrefs.edit().putString("LOCKED_CATEGORIES_SERIES", gson.toJson(locked)).apply()
        Toast.makeText(this, getString(if (wasLocked) R.string.toast_category_unlocked else R.string.toast_category_locked), Toast.LENGTH_SHORT).show()
        // Each bind calls isCategoryLocked, so a full redraw updates the lock icons.
        categoryAdapter?.notifyDataSetChanged()
    }

    /** A playlist category is hidden; a custom group is deleted with its series. */
    private fun hideCategory(category: SeriesCategory) {
        val id = category.category_id
        if (id.startsWith("CUSTOM_")) {
            saveCustomGroups(getCustomGroups().filter { it.category_id != id })
            // The group's stored series list is removed along with the group.
            getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_SERIES_$playlistUniqueId", Context.MODE_PRIVATE).edit().remove("CHANNELS_$id").apply()
            Toast.makeText(this, getString(R.string.toast_group_deleted), Toast.LENGTH_SHORT).show()
        } else {
            // Appends the id to the hidden list; processCategories drops that category on the
            // reload below.
            playlistPrefs.edit().putString("HIDDEN_CATEGORIES_SERIES", gson.toJson(getStringList(playlistPrefs, "HIDDEN_CATEGORIES_SERIES", HiddenCategoriesTypeToken()) + id)).apply()
            Toast.makeText(this, getString(R.string.toast_category_hidden), Toast.LENGTH_SHORT).show()
        }
        loadCategories()
    }

    /**
     * Reads and parses the locked list on every call, including each category bind.
     */
    fun isCategoryLocked(id: String) = id in getStringList(playlistPrefs, "LOCKED_CATEGORIES_SERIES", LockedCategoriesTypeToken())

    private fun getFavoriteCategories(): List<String> =
        getStringList(getSharedPreferences("TVPLUSPRO_FAVORITES_$playlistUniqueId", Context.MODE_PRIVATE), "FAV_CATEGORIES_SERIES", FavoriteCategoriesTypeToken())

    /**
     * A missing key reads as an empty JSON array, so each list starts empty; a null parse result
     * also becomes an empty list.
     */
    private fun getStringList(prefs: android.content.SharedPreferences, key: String, token: TypeToken<out List<String>>): List<String> =
        gson.fromJson(prefs.getString(key, "[]"), token.type) ?: emptyList()

    private fun applyCategoryCustomOrder(list: List<SeriesCategory>): List<SeriesCategory> {
        val savedOrder: List<String> = gson.fromJson(orderPrefs.getString("ORDER_CATEGORIES_SERIES", "[]"), CategoryOrderTypeToken().type) ?: emptyList()
        // sortedBy is stable, so ids missing from the saved order keep their incoming order after
        // the saved ones. Example: saved [c, a] and list [a, b, c] give [c, a, b].
        return list.sortedBy { cat -> savedOrder.indexOf(cat.category_id).let { if (it == -1) Int.MAX_VALUE else it } }
    }

    /**
     * Custom groups are stored as full SeriesCategory JSON, names included.
     */
    private fun getCustomGroups(): MutableList<SeriesCategory> =
        gson.fromJson(getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_SERIES_$playlistUniqueId", Context.MODE_PRIVATE).getString("GROUPS", "[]"), CustomGroupsTypeToken().type)
            ?: mutableListOf()

    private fun saveCustomGroups(groups: List<SeriesCategory>) {
        getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_SERIES_$playlistUniqueId", Context.MODE_PRIVATE).edit().putString("GROUPS", gson.toJson(groups)).apply()
    }

    // ---- series ----

    fun fetchSeriesForCategoryAPI(categoryId: String) {
        val savedPlaylistUrl = identityPrefs.getString("SAVED_PLAYLIST_URL", "") ?: ""
        lifecycleScope.launch(Dispatchers.IO) {
            // The URL is read on the main thread. fetchSeriesForCategory gets this activity, the
            // id as is, and the id with any star prefix removed.
            fetchSeriesForCategory(categoryId, this@SeriesActivity, categoryId.replace("⭐ ", ""), savedPlaylistUrl)
        }
    }

    /** Numbers the series 1, 2, 3... in display order and puts them on the grid. */
    fun updateSeriesGrid(series: List<SeriesItem>) {
        // Sets orderIndex on the items themselves, so every list holding the same items sees the
        // new numbers. Example: three series are numbered 1, 2 and 3.
        series.forEachIndexed { index, item -> item.orderIndex = index + 1 }
        seriesAdapter.updateData(series)
        isFirstAppLoad = false
    }

    fun getFavorites(): MutableList<SeriesItem> {
        val json = getSharedPreferences("TVPLUSPRO_FAV_SERIES_$playlistUniqueId", Context.MODE_PRIVATE).getString("FAV_SERIES", "[]")
        // Favourites are full SeriesItem copies, parsed fresh on every call, so callers get a new
        // list they may change.
        return gson.fromJson(json, FavoritesTypeToken().type) ?: mutableListOf()
    }

    fun getCustomGroupSeries(groupId: String): List<SeriesItem> {
        // A custom group stores its series as full items, and their list order is the group's
        // order.
        val json = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_SERIES_$playlistUniqueId", Context.MODE_PRIVATE).getString("CHANNELS_$groupId", "[]")
        return gson.fromJson(json, CustomGroupSeriesTypeToken().type) ?: mutableListOf()
    }

    fun saveCustomGroupSeries(groupId: String, series: List<SeriesItem>) {
        getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_SERIES_$playlistUniqueId", Context.MODE_PRIVATE).edit()
            .putString("CHANNELS_$groupId", gson.toJson(series)).apply()
    }

    /** The saved order of a category (series ids) first, the series it does not name after them. */
    fun applySeriesCustomOrder(categoryId: String, series: MutableList<SeriesItem>): MutableList<SeriesItem> {
        val savedOrder: List<Int> = gson.fromJson(orderPrefs.getString("ORDER_SERIES_$categoryId", "[]"), SeriesOrderTypeToken().type) ?: emptyList()
        // Without a saved order the same list is returned, not a copy.
        if (savedOrder.isEmpty()) return series
        // Saved ids no longer in the category are dropped, and series absent from the saved order
        // follow in their incoming order. Example: saved [7, 3] and series 3, 5, 7 give 7, 3, 5.
        val ordered = savedOrder.mapNotNull { id -> series.firstOrNull { it.series_id == id } }.toMutableList()
        ordered.addAll(series.filter { it.series_id !in savedOrder })
        return ordered
    }

    fun saveSeriesCustomOrder(categoryId: String, series: List<SeriesItem>) {
        // Stores only ids; applySeriesCustomOrder matches them back to items.
        orderPrefs.edit().putString("ORDER_SERIES_$categoryId", gson.toJson(series.map { it.series_id })).apply()
    }

    /** Drops the series in HIDDEN_SERIES and applies the names in TVPLUSPRO_NAMES_SERIES_<id>, both keyed by series id as the import keys them. */
    fun filterHiddenSeriesAndRename(series: List<SeriesItem>): List<SeriesItem> {
        val hidden = getHiddenSeries()
        val names = namePrefs
        return series.filter { it.series_id !in hidden }.map { item ->
            names.getString("NAME_${item.series_id}", null)?.let { item.copy(name = it) } ?: item
        }
    }

    /**
     * Hidden series are stored as ids in the playlist's settings file.
     */
    private fun getHiddenSeries(): List<Int> = gson.fromJson(playlistPrefs.getString("HIDDEN_SERIES", "[]"), HiddenSeriesTypeToken().type) ?: emptyList()

    fun searchAllSeriesGlobally(query: String) {
        // Once the cache is filled, each search only filters it in memory.
        if (globalSeriesRamCache != null) {
            performSearchFilter(query)
            return
        }
        // The whole series list is fetched once, with an empty category id, and kept in memory.
        val playlistUrl = identityPrefs.getString("SAVED_PLAYLIST_URL", "") ?: ""
        // The callback starts an IO coroutine, so searchStreamsIntoSeries works on the fetched
        // items off the main thread with the query.
        M3UParser.fetchStreamsForCategory(this, playlistUrl, "", "get_series") { items ->
            lifecycleScope.launch(Dispatchers.IO) { searchStreamsIntoSeries(items, this@SeriesActivity, query) }
        }
    }

    /** Up to 100 series of the global cache whose name holds the query. */
    fun performSearchFilter(query: String) {
        lifecycleScope.launch(Dispatchers.Default) {
            // If the cache has been cleared meanwhile, the search does nothing.
            val source = globalSeriesRamCache ?: return@launch
            // Both sides are lowercased, so matching ignores case. An empty query matches every
            // name and returns the first 100.
            val filtered = source.filter { it.name.lowercase().contains(query.lowercase()) }.take(100).toMutableList()
            withContext(Dispatchers.Main) { applySearchFilterResult(this, this@SeriesActivity, filtered) }
        }
    }

    private fun showSeriesBottomDialog(series: SeriesItem) {
        // Series in a custom group cannot be favourited or hidden from this dialog, and favourites
        // cannot be hidden either.
        val inGroup = currentCategoryId.startsWith("CUSTOM_")
        val isFav = getFavorites().any { it.series_id == series.series_id }
        val dialog = optionsDialog(R.layout.live_dialog_item_options)
        val actions = mutableListOf<DialogOption>()
        actions.add(DialogOption(R.drawable.a_ic_play, getString(R.string.btn_view_episodes)) { dialog.dismiss(); openSeriesDetails(series) })
        actions.add(DialogOption(R.drawable.a_ic_search, getString(R.string.item_option_info)) { dialog.dismiss(); showSeriesInfo(series) })
        if (!inGroup) {
            actions.add(DialogOption(R.drawable.a_ic_star, getString(if (isFav) R.string.btn_remove_favorite else R.string.btn_add_favorite)) { dialog.dismiss(); toggleFavorite(series) })
        }
        // Moving applies to a category's own list, not to search results.
        if (etSearch.text.isEmpty()) {
            actions.add(DialogOption(R.drawable.a_ic_arrow_up, getString(R.string.item_option_move_up)) { dialog.dismiss(); moveSeries(series, -1) })
            actions.add(DialogOption(R.drawable.a_ic_arrow_down, getString(R.string.item_option_move_down)) { dialog.dismiss(); moveSeries(series, 1) })
        }
        actions.add(DialogOption(R.drawable.a_ic_edit, getString(R.string.item_option_rename)) { dialog.dismiss(); renameSeries(series) })
        if (!inGroup && currentCategoryId != "FAV_SERIES_ID") actions.add(DialogOption(R.drawable.a_ic_hide, getString(R.string.item_option_hide)) { dialog.dismiss(); hideSeries(series) })
        // The dialog title drops the star prefix.
        showOptions(dialog, R.id.tv_options_title, R.id.recycler_item_options, series.name.replace("⭐ ", ""), actions)
    }

    /** Seasons and episodes of the series in SeriesDetailsActivity, with the extras it reads. */
    fun openSeriesDetails(series: SeriesItem) {
        // The title goes without its star; the rest is passed as stored on the item, with the
        // playlist URL from the identity prefs.
        startActivity(Intent(this, SeriesDetailsActivity::class.java)
            .putExtra("SERIES_TITLE", series.name.replace("⭐ ", "")).putExtra("SERIES_COVER", series.cover)
            .putExtra("SERIES_ID", series.series_id).putExtra("STREAM_URL", series.url)
            .putExtra("PLAYLIST_URL", identityPrefs.getString("SAVED_PLAYLIST_URL", "")).putExtra("CATEGORY_ID", series.category_id))
    }

    /** Fetches the series' details (get_series_info) behind a loading dialog; loadSeriesInfo shows them. */
    private fun showSeriesInfo(series: SeriesItem) {
        val playlistUrl = identityPrefs.getString("SAVED_PLAYLIST_URL", "") ?: ""
        // The loading dialog is shown on the main thread before the IO coroutine starts and is
        // then handed to loadSeriesInfo.
        val loadingDialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage(getString(R.string.dialog_fetching_series_details)).show()
        lifecycleScope.launch(Dispatchers.IO) { loadSeriesInfo(playlistUrl, series, loadingDialog) }
    }

    /**
     * The info dialog: title, cover, date and genre, rating, director and cast, plot; the backdrop,
     * cast row and trailer from TMDB, the server's trailer, the favourite star and the episodes button.
     */
    fun showProfessionalSeriesInfo(series: SeriesItem, plot: String, cast: String, director: String, rating: String, releaseDate: String, genre: String) {
        val view = layoutInflater.inflate(R.layout.series_dialog_series_info, null)
        // A separate full-screen dialog, not built by optionsDialog.
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(view)
        val title = series.name.replace("⭐ ", "")
        view.findViewById<TextView>(R.id.tv_info_name).text = title
        view.findViewById<TextView>(R.id.tv_info_year).text = getString(R.string.series_info_year, releaseDate, genre)
        view.findViewById<TextView>(R.id.tv_info_rating).text = rating
        view.findViewById<TextView>(R.id.tv_info_genre).text = getString(R.string.series_info_details, director, cast)
        view.findViewById<TextView>(R.id.tv_info_story).text = plot
        Glide.with(this).load(series.cover).error(R.drawable.a_ic_series).into(view.findViewById<ImageView>(R.id.img_info_poster))

        val btnFav = view.findViewById<ImageView>(R.id.btn_info_favorite)
        // Re-reads favourites each time, so the star matches the stored state after
        // toggleFavorite.
        fun paintFav() = btnFav.setColorFilter(if (getFavorites().any { it.series_id == series.series_id }) Color.parseColor("#FFD700") else Color.WHITE)
        paintFav()
        btnFav.setOnClickListener { toggleFavorite(series); paintFav() }
        view.findViewById<View>(R.id.btn_watch_now).setOnClickListener { dialog.dismiss(); openSeriesDetails(series) }
        view.findViewById<View>(R.id.btn_info_close).setOnClickListener { dialog.dismiss() }

        val playlistUrl = identityPrefs.getString("SAVED_PLAYLIST_URL", "") ?: ""
        val btnTrailer = view.findViewById<LinearLayout>(R.id.btn_trailer)
        // The server trailer and the TMDB lookup run as two separate IO coroutines, and both
        // receive the trailer button.
        lifecycleScope.launch(Dispatchers.IO) { fetchTrailerFromServer(playlistUrl, series, this@SeriesActivity, btnTrailer) }
        lifecycleScope.launch(Dispatchers.IO) {
            // TMDB is searched by the title without its star.
            fetchCastFromTMDB(title, TMDB_API_KEY, btnTrailer, view.findViewById(R.id.img_info_backdrop),
                view.findViewById(R.id.layout_cast_section), view.findViewById(R.id.recycler_cast))
        }
        // The info dialog replaces any tracked dialog.
        activeDialog?.dismiss()
        activeDialog = dialog
        dialog.show()
    }

    /** A failed TMDB search leaves no cast row. */
    fun hideCastSection(layoutCastSection: LinearLayout, recyclerCast: RecyclerView) {
        // Hiding the section also hides the cast recycler inside it.
        layoutCastSection.visibility = View.GONE
    }

    /** Writes the favourite list and its count, then updates the grid through applyFavoriteToggle. */
    private fun toggleFavorite(series: SeriesItem) {
        val favorites = getFavorites()
        // A series becomes a favourite only when no stored item has its id, so it is never added
        // twice.
        val shouldBeFav = favorites.none { it.series_id == series.series_id }
        // The favourite copy is stored without the star prefix.
        if (shouldBeFav) favorites.add(series.copy(name = series.name.replace("⭐ ", ""))) else favorites.removeAll { it.series_id == series.series_id }
        getSharedPreferences("TVPLUSPRO_FAV_SERIES_$playlistUniqueId", Context.MODE_PRIVATE).edit().putString("FAV_SERIES", gson.toJson(favorites)).apply()
        // The count is written under FAV_SERIES_ID in the counts file. processCategories counts
        // the favourite row from the list size instead.
        getSharedPreferences("TVPLUSPRO_COUNTS_SERIES_$playlistUniqueId", Context.MODE_PRIVATE).edit().putInt("FAV_SERIES_ID", favorites.size).apply()
        // Passes the new state and the written list on; the fourth argument is null here.
        applyFavoriteToggle(series, shouldBeFav, favorites, null)
    }

    private fun moveSeries(series: SeriesItem, step: Int) {
        val index = currentDisplayedSeries.indexOfFirst { it.series_id == series.series_id }
        val target = index + step
        // An unknown series, or a step off either end of the grid, does nothing.
        if (index == -1 || target < 0 || target >= currentDisplayedSeries.size) return
        Collections.swap(currentDisplayedSeries, index, target)
        // The cache gets its own copy, so later edits to one list do not show in the other.
        currentCategorySeriesCache = ArrayList(currentDisplayedSeries)
        // A custom group saves the whole reordered item list; any other category saves only the id
        // order.
        if (currentCategoryId.startsWith("CUSTOM_")) saveCustomGroupSeries(currentCategoryId, currentDisplayedSeries)
        else saveSeriesCustomOrder(currentCategoryId, currentDisplayedSeries)
        updateSeriesGrid(currentDisplayedSeries)
        // Focus moves after the grid has laid out the new order, so it stays on the moved tile.
        gridSeries.post { gridSeries.layoutManager?.findViewByPosition(target)?.requestFocus() }
    }

    private fun renameSeries(series: SeriesItem) {
        askText(getString(R.string.dialog_rename_series), series.name.replace("⭐ ", "")) { newName ->
            namePrefs.edit().putString("NAME_${series.series_id}", newName).apply()
            // A custom group or the favourites are read back from their own stored list, so the
            // series is renamed there too; the search cache is built again with the new name.
            val renamed = { list: List<SeriesItem> -> list.map { if (it.series_id == series.series_id) it.copy(name = newName) else it } }
            // Only custom groups and favourites rewrite a stored list; playlist categories rely on
            // the name saved just above.
            if (currentCategoryId.startsWith("CUSTOM_")) saveCustomGroupSeries(currentCategoryId, renamed(getCustomGroupSeries(currentCategoryId)))
            else if (currentCategoryId == "FAV_SERIES_ID") getSharedPreferences("TVPLUSPRO_FAV_SERIES_$playlistUniqueId", Context.MODE_PRIVATE).edit().putString("FAV_SERIES", gson.toJson(renamed(getFavorites()))).apply()
            globalSeriesRamCache = null
            val index = currentDisplayedSeries.indexOfFirst { it.series_id == series.series_id }
            // The shown item is replaced by a renamed copy, which updateSeriesGrid then numbers.
            if (index != -1) currentDisplayedSeries[index] = series.copy(name = newName)
            currentCategorySeriesCache = ArrayList(currentDisplayedSeries)
            updateSeriesGrid(currentDisplayedSeries)
            Toast.makeText(this, getString(R.string.toast_renamed_successfully), Toast.LENGTH_SHORT).show()
        }
    }

    private fun hideSeries(series: SeriesItem) {
        // Ids are appended; filterHiddenSeriesAndRename drops them on later loads.
        playlistPrefs.edit().putString("HIDDEN_SERIES", gson.toJson(getHiddenSeries() + series.series_id)).apply()
        // The search cache is built again without the hidden series.
        globalSeriesRamCache = null
        // The series is removed from both the shown list and its copy, then the grid is
        // renumbered.
        currentDisplayedSeries.removeAll { it.series_id == series.series_id }
        currentCategorySeriesCache.removeAll { it.series_id == series.series_id }
        updateSeriesGrid(currentDisplayedSeries)
        Toast.makeText(this, getString(R.string.toast_series_hidden), Toast.LENGTH_SHORT).show()
    }

    private fun askText(title: String, current: String, onSave: (String) -> Unit) {
        activeDialog?.dismiss()
        // showTextPrompt returns its dialog, which becomes the tracked one.
        activeDialog = showTextPrompt(title, current, onSave)
    }

    private fun checkOrSetPin(onSuccess: () -> Unit) {
        activeDialog?.dismiss()
        // onSuccess runs only through the PIN dialog's success callback.
        activeDialog = showParentalPinDialog(onSuccess)
    }
}

/**
 * Rows that never move and never enter the saved category order.
 */
private val FIXED_ROWS = listOf("ALL_SERIES_ID", "FAV_SERIES_ID", "ADD_GROUP_ID")
