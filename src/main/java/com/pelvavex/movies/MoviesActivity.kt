/*
 * Shows a playlist's movie categories beside a grid of their movies, and lets the user play,
 * search, reorder, rename, hide, lock and favourite categories and movies. Categories are read
 * from the local database, reshaped by processCategories using per-playlist preferences, and
 * handed to applyFinalizedCategories. Choosing a category sets currentCategoryId and starts a
 * background fetch. Its streams pass through filterHiddenMoviesAndRename and applyMovieCustomOrder
 * before updateMovieGrid, and are checked against currentCategoryId and the activity's state on
 * the way. Per-playlist data lives in SharedPreferences files suffixed with playlistUniqueId,
 * stored as Gson JSON lists. activeDialog tracks one open dialog, and each new tracked dialog
 * dismisses the previous one.
 */
package com.pelvavex.movies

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
import android.view.LayoutInflater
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
import com.pelvavex.series.SeriesActivity
import com.pelvavex.settings.BaseActivity
import com.pelvavex.settings.showParentalPinDialog
import com.pelvavex.settings.showTextPrompt
import com.pelvavex.settings.DatabaseHelper
import com.pelvavex.settings.M3UParser
import com.pelvavex.settings.MainActivity
import com.pelvavex.settings.PlaylistItemTemp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import java.net.InetAddress
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref

/**
 * Runs on the main thread and only when the coroutine is live, the activity is not closing and the
 * user has not moved to another category. A late result for a category the user has left therefore
 * never overwrites the grid.
 */
private suspend fun MoviesActivity.showOrderedMovies(categoryId: String, ordered: List<VodStreamModel>) {
    withContext(Dispatchers.Main) {
        if(coroutineContext.isActive && !isDestroyed && !isFinishing && currentCategoryId == categoryId) {
            // The displayed list and the category cache are separate list objects. Later in-place
            // edits of one, such as a swap in moveMovie, do not alter the other.
            currentDisplayedMovies = ordered.toMutableList()
            currentCategoryMoviesCache = ArrayList(currentDisplayedMovies.toList())
            updateMovieGrid(currentDisplayedMovies)
        }
    }
}

/**
 * Empties the grid and tells the user, without checking currentCategoryId. Callers make that check
 * before reaching it.
 */
private suspend fun MoviesActivity.showNoMovies() {
    withContext(Dispatchers.Main) {
        currentDisplayedMovies = mutableListOf()
        updateMovieGrid(currentDisplayedMovies)
        Toast.makeText(this@showNoMovies, getString(R.string.toast_no_movies), Toast.LENGTH_SHORT).show()
    }
}

/**
 * Same guard as showOrderedMovies, made before the work starts. A fallback answer for an abandoned
 * category is then neither mapped nor sorted.
 */
private suspend fun MoviesActivity.loadFallbackStreams(categoryId: String, fallbackStreams: List<PlaylistItemTemp>?, cleanId: String) {
    if(!coroutineContext.isActive || isDestroyed || isFinishing || currentCategoryId != categoryId) return
    if(fallbackStreams != null && fallbackStreams.isNotEmpty()) {
        // Each item gets the hash of its URL as stream id. Two items with the same URL therefore
        // share an id, and stream-id matching treats them as one.
        val movies = fallbackStreams.map { temp ->
            VodStreamModel(
                temp.url.hashCode(),
                temp.name,
                temp.logo,
                "video",
                cleanId,
                temp.url,
                0,
                temp.rating,
                temp.year
            )
        }
        // Hidden and renamed movies are matched by movieKey. The custom order that follows is
        // matched by stream id.
        val processed = filterHiddenMoviesAndRename(movies)
        val ordered = applyMovieCustomOrder(cleanId, processed.toMutableList())
        showOrderedMovies(categoryId, ordered)
    } else {
        showNoMovies()
    }
}

/**
 * Turns the parsed streams of a category into the grid's movies. When the "All" category comes
 * back empty it falls back to the playlist's category "0". cleanId is the id without the star
 * prefix, and it is used as the movies' category and as the key of the saved order.
 */
internal fun MoviesActivity.loadCategoryStreams(
    categoryId: String,
    streams: List<PlaylistItemTemp>?,
    cleanId: String,
    savedPlaylistUrl: String,
    fetchAction: String
) {
    // Launched on lifecycleScope, so the work stops when the activity is destroyed. The checks
    // below still cover the activity finishing and the category changing.
    lifecycleScope.launch {
        // Checked first so a stale request does no mapping at all.
        if(!coroutineContext.isActive || isDestroyed || isFinishing || currentCategoryId != categoryId) return@launch
        if(streams != null && streams.isNotEmpty()) {
            val movies = streams.map { temp ->
                VodStreamModel(
                    temp.url.hashCode(),
                    temp.name,
                    temp.logo,
                    "video",
                    cleanId,
                    temp.url,
                    0,
                    temp.rating,
                    temp.year
                )
            }
            // Hidden movies are dropped before ordering, so the saved order only ranks movies that
            // will be shown.
            val processed = filterHiddenMoviesAndRename(movies)
            val ordered = applyMovieCustomOrder(cleanId, processed.toMutableList())

            withContext(Dispatchers.Main) {
                // Checked again after the switch to the main thread, because the user may have
                // picked another category while the list was being prepared.
                if(!coroutineContext.isActive || isDestroyed || isFinishing || currentCategoryId != categoryId) return@withContext
                currentDisplayedMovies = ordered.toMutableList()
                currentCategoryMoviesCache = ArrayList(currentDisplayedMovies.toList())
                updateMovieGrid(currentDisplayedMovies)
            }
        } else if(cleanId == "ALL_MOVIES_ID") {
            // Fetch category "0" from the playlist and show its streams instead
            M3UParser.fetchStreamsForCategory(
                this@loadCategoryStreams,
                savedPlaylistUrl,
                "0",
                fetchAction
            ) { fallbackStreams ->
                lifecycleScope.launch(Dispatchers.IO) {
                    // Runs off the main thread, because the mapping, filtering and ordering are
                    // done there. showOrderedMovies switches back to the main thread for the UI.
                    loadFallbackStreams(categoryId, fallbackStreams, cleanId)
                }
            }
        } else {
            // Any category other than "All" with no streams goes straight to an empty grid.
            showNoMovies()
        }
    }
}

/**
 * Movies: categories on the left (all, favourites, add-group, custom groups, starred and regular
 * categories), the movie grid on the right, a global search, and the category and movie options.
 */
class MoviesActivity : BaseActivity() {

    /**
     * Shared by every instance, so one HTTP client and one resolver are built per process, on
     * first use.
     */
    companion object {
        /** TMDB's API key, for the info dialog's cast and backdrop. */
        private const val TMDB_API_KEY = "YOUR_TMDB_API_KEY"

        /**
         * callTimeout caps the whole call at 15 seconds. The 5-second connect and read timeouts
         * apply to each step.
         */
        val sharedClient: OkHttpClient by lazy {
            OkHttpClient.Builder().addInterceptor(UserAgentInterceptor())
                .callTimeout(15, TimeUnit.SECONDS).connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
        }
        /**
         * Resolves names over DNS-over-HTTPS through sharedClient. The fixed bootstrap addresses
         * let the resolver's own host be reached without a system DNS lookup.
         */
        val sharedDns: DnsOverHttps by lazy {
            DnsOverHttps.Builder().client(sharedClient).url("https://cloudflare-dns.com/dns-query".toHttpUrl())
                .bootstrapDnsHosts(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("1.0.0.1")).build()
        }
    }

    /** One actor of the info dialog's cast row; profilePath is TMDB's image path, if any. */
    data class CastMember(val name: String, val profilePath: String?)

    /**
     * Fills the info dialog's horizontal cast row, one view per CastMember in list order.
     */
    class CastAdapter(private val context: Context, private val cast: List<CastMember>) : RecyclerView.Adapter<CastAdapter.ViewHolder>() {
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imgProfile: ImageView = itemView.findViewById(R.id.img_actor_profile)
            val tvName: TextView = itemView.findViewById(R.id.tv_actor_name)
        }

        /**
         * Inflates with attachToRoot false, so the RecyclerView attaches the view itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_movie_actor, parent, false))

        override fun getItemCount() = cast.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val member = cast[position]
            holder.tvName.text = member.name
            // Clearing the Glide request first stops an earlier load on this recycled view from
            // landing on it later. The placeholder is then set directly.
            if (member.profilePath.isNullOrEmpty()) { Glide.with(context).clear(holder.imgProfile); holder.imgProfile.setImageResource(R.drawable.a_ic_tv) }
            else Glide.with(context).load("https://image.tmdb.org/t/p/w185${member.profilePath}").error(R.drawable.a_ic_tv).into(holder.imgProfile)
        }
    }

    /**
     * etSearch, the grid, the category list and categoryAdapter are not private, because code
     * outside this class body reads them.
     */
    lateinit var etSearch: EditText
    lateinit var gridMovies: RecyclerView
    lateinit var listCategories: RecyclerView
    private lateinit var navHome: TextView
    private lateinit var navLive: TextView
    private lateinit var navMovies: TextView
    private lateinit var navSeries: TextView
    private lateinit var btnBack: LinearLayout
    private lateinit var btnSideSearch: LinearLayout
    lateinit var categoryAdapter: CategoryMovieAdapter
    private lateinit var movieAdapter: MovieAdapter

    /**
     * The category being shown, or the last one asked for. Async loads compare against it and drop
     * their result when it has changed.
     */
    var currentCategoryId = ""
    /**
     * The list behind the grid, in display order. moveMovie, renameMovie and hideMovie edit it in
     * place.
     */
    var currentDisplayedMovies: MutableList<VodStreamModel> = mutableListOf()
    /**
     * A copy of the category's list, refreshed after each load, move and rename and trimmed on
     * hide.
     */
    var currentCategoryMoviesCache: MutableList<VodStreamModel> = mutableListOf()
    var categoriesList: MutableList<VodCategoryModel> = mutableListOf()
    /**
     * Every movie of the playlist for global search. It stays null until the first search fills
     * it, and rename and hide set it back to null so the next search fetches again.
     */
    var globalMoviesRamCache: List<VodStreamModel>? = null
    /**
     * Filled by processCategories with each row's count. saveCachedCategoryCounts writes it to
     * preferences.
     */
    val categoryMovieCountsCache = HashMap<String, Int>()
    /**
     * Suffix of every per-playlist preferences file and the playlist_id of the database rows. It
     * is set in onCreate.
     */
    var playlistUniqueId = "default"
    var isViewingFavorites = false
    /**
     * True until updateMovieGrid first runs. onResume skips its refetch while it is true.
     */
    var isFirstAppLoad = true
    private var lastSelectedMovieIndex = 0
    private var searchJob: Job? = null
    /**
     * At most one dialog is tracked here. It is dismissed before a new one opens and in onDestroy.
     */
    private var activeDialog: Dialog? = null

    private val gson = Gson()
    /**
     * Getters rather than stored values. playlistUniqueId is only known in onCreate, so each
     * access opens the file for the current id.
     */
    private val identityPrefs get() = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
    private val playlistPrefs get() = getSharedPreferences("TVPLUSPRO_SETTINGS_$playlistUniqueId", Context.MODE_PRIVATE)
    private val orderPrefs get() = getSharedPreferences("TVPLUSPRO_ORDERS_$playlistUniqueId", Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.movies_activity_movies)
        supportActionBar?.hide()

        // The playlist id falls back to the hash of the saved URL as a string, or to "default"
        // when there is no URL either. This keeps the same preferences files across launches for
        // the same URL.
        val savedUrl = identityPrefs.getString("SAVED_PLAYLIST_URL", "") ?: ""
        playlistUniqueId = identityPrefs.getString("SAVED_PLAYLIST_ID", "") ?: ""
        if (playlistUniqueId.isEmpty()) playlistUniqueId = if (savedUrl.isNotEmpty()) savedUrl.hashCode().toString() else "default"

        listCategories = findViewById(R.id.list_categories)
        gridMovies = findViewById(R.id.grid_movies)
        etSearch = findViewById(R.id.et_search)
        etSearch.hint = getString(R.string.hint_search_movies)
        navHome = findViewById(R.id.nav_home)
        navLive = findViewById(R.id.nav_live)
        navMovies = findViewById(R.id.nav_movies)
        navSeries = findViewById(R.id.nav_series)
        btnBack = findViewById(R.id.btn_back)
        btnSideSearch = findViewById(R.id.btn_side_search)

        // Tapping a poster opens the movie's options dialog.
        movieAdapter = MovieAdapter(this, emptyList()) { movie -> showMovieBottomDialog(movie) }
        gridMovies.layoutManager = GridLayoutManager(this, 5)
        gridMovies.adapter = movieAdapter
        // No item animator on either list, so data replacements and swaps redraw at once without
        // change animations.
        gridMovies.itemAnimator = null
        listCategories.itemAnimator = null

        // Back handling is delegated to MoviesActivityBackCallback, which holds this activity.
        onBackPressedDispatcher.addCallback(this, MoviesActivityBackCallback(this))

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke cancels the previous search, so only the latest text is searched.
                val query = s.toString().trim().lowercase()
                // Cancelling the pending job means a search only runs if no keystroke follows
                // within the delay inside searchAfterDelay.
                searchJob?.cancel()
                searchJob = lifecycleScope.launch { searchAfterDelay(query) }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        // Called after all views and listeners exist, since setup uses them.
        setupIfAlive()
        // Gives the Movies tab the initial focus.
        navMovies.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // Groups, favourites and counts may have changed on the group screens.
        loadCategories()
        // Only favourites and custom groups are refetched, because their movie lists are stored
        // lists that other screens can edit. On first load no grid exists yet, so nothing is
        // refetched.
        if (!isFirstAppLoad && (currentCategoryId == "FAV_MOVIES_ID" || currentCategoryId.startsWith("CUSTOM_"))) {
            fetchMoviesForCategoryAPI(currentCategoryId)
        }
    }

    override fun onDestroy() {
        // Dismissed before the activity goes away, so no dialog window outlives it.
        activeDialog?.dismiss()
        super.onDestroy()
    }

    fun setLastSelectedMovieIndex(index: Int) {
        lastSelectedMovieIndex = index
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target screen forward
     * instead of stacking a new one.
     */
    internal fun setupNavigationClicks() {
        navHome.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
        navLive.setOnClickListener {
            startActivity(Intent(this, LiveActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
        // This screen is already Movies.
        navMovies.setOnClickListener {}
        navSeries.setOnClickListener {
            startActivity(Intent(this, SeriesActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
    }

    internal fun setupExtraControls() {
        btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        // The side search button only moves focus to the search field. The text watcher does the
        // searching.
        btnSideSearch.setOnClickListener { etSearch.requestFocus() }
    }

    // ---- categories ----

    /** Reads the playlist's movie categories from the database and shows them processed. */
    fun loadCategories() {
        // Database work runs on the IO dispatcher, and only the final list is applied on the main
        // thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val serverCategories = mutableListOf<VodCategoryModel>()
            // Both the database and the cursor are closed by use, including when reading throws.
            DatabaseHelper(this@MoviesActivity).getReadableDatabase(DatabaseHelper.DB_PASSWORD).use { db ->
                db.query("channels", null, "type = ? AND playlist_id = ?", arrayOf("movie_category", playlistUniqueId), null, null, null).use {
                    while (it.moveToNext()) {
                        // Category rows keep the category id in the url column
                        serverCategories.add(VodCategoryModel(it.getString(it.getColumnIndexOrThrow("url")), it.getString(it.getColumnIndexOrThrow("name"))))
                    }
                }
            }
            // Processing stays off the main thread because it parses several JSON preference
            // lists.
            val processed = processCategories(serverCategories)
            withContext(Dispatchers.Main) { applyFinalizedCategories(this@MoviesActivity, processed) }
        }
    }

    /**
     * Fixed rows first, then custom groups, starred (favourite) categories and the rest; hidden
     * categories dropped, renamed ones renamed, sorted by GLOBAL_CATEGORY_ORDER or the saved order,
     * each with its movie count.
     */
    internal fun processCategories(serverCategories: List<VodCategoryModel>): MutableList<VodCategoryModel> {
        // Hidden and locked lists are per playlist. Favourites and the display names live in their
        // own per-playlist files.
        val hidden = getStringList(playlistPrefs, "HIDDEN_CATEGORIES_MOVIES", HiddenCategoriesType())
        val names = getSharedPreferences("TVPLUSPRO_NAMES_CAT_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE)
        val favoriteIds = getFavoriteCategories()
        val active = serverCategories.filter { it.category_id !in hidden }
            .map { cat -> cat.copy(category_name = (names.getString("CAT_${cat.category_id}", null) ?: cat.category_name)?.replace("⭐ ", "")) }
        // Favourite categories get the star prefix here. They sit apart from the regular ones and
        // are sorted separately.
        val favCats = active.filter { it.category_id in favoriteIds }.map { it.copy(category_name = "⭐ ${it.category_name}") }
        val regularCats = active.filter { it.category_id !in favoriteIds }
        // For "a_z" and "z_a" the favourites use the stripped comparators, so the star prefix does
        // not affect their sort. Any other value, including the default "added", uses the saved
        // manual order.
        val (finalFav, finalReg) = when (getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE).getString("GLOBAL_CATEGORY_ORDER", "added")) {
            "a_z" -> favCats.sortedWith(CategoryNameStrippedAscComparator()) to regularCats.sortedWith(CategoryNameAscComparator())
            "z_a" -> favCats.sortedWith(CategoryNameStrippedDescComparator()) to regularCats.sortedWith(CategoryNameDescComparator())
            else -> applyCategoryCustomOrder(favCats) to applyCategoryCustomOrder(regularCats)
        }

        val counts = getSharedPreferences("TVPLUSPRO_COUNTS_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE)
        // Order of the final list: All, Favourites and Add group, then custom groups in stored
        // order, then starred categories, then the rest.
        val list = mutableListOf(
            VodCategoryModel("ALL_MOVIES_ID", getString(R.string.all)),
            VodCategoryModel("FAV_MOVIES_ID", getString(R.string.favorite)),
            VodCategoryModel("ADD_GROUP_ID", getString(R.string.add_group))
        )
        list.addAll(getCustomGroups())
        list.addAll(finalFav)
        list.addAll(finalReg)
        // Counts come from different sources. "All" and playlist categories use stored counts,
        // favourites and custom groups use the size of their stored lists, and Add group is 0. For
        // example, a playlist category with id 12 reads COUNT_12.
        return list.map { cat ->
            val count = when {
                cat.category_id == "ALL_MOVIES_ID" -> counts.getInt("ALL_MOVIES_ID", 0)
                cat.category_id == "FAV_MOVIES_ID" -> getFavorites().size
                cat.category_id == "ADD_GROUP_ID" -> 0
                cat.category_id.startsWith("CUSTOM_") -> getCustomGroupMovies(cat.category_id).size
                else -> counts.getInt("COUNT_${cat.category_id}", 0)
            }
            // Caching here gives saveCachedCategoryCounts the counts of the list just built.
            categoryMovieCountsCache[cat.category_id] = count
            cat.copy(movieCount = count)
        }.toMutableList()
    }

    internal fun updateCategoryList(categories: List<VodCategoryModel>) {
        // The first call creates the adapter and layout manager. Later calls only push new data,
        // which keeps the selection and scroll position.
        if (!::categoryAdapter.isInitialized) {
            categoryAdapter = CategoryMovieAdapter(this, categories) { category -> onCategoryItemClick(category) }
            listCategories.layoutManager = LinearLayoutManager(this)
            listCategories.adapter = categoryAdapter
        } else {
            categoryAdapter.updateData(categories)
        }
    }

    private fun onCategoryItemClick(category: VodCategoryModel) {
        // The Add group row opens the groups screen. Every other row shows its options, where Play
        // opens it.
        if (category.category_id == "ADD_GROUP_ID") {
            startActivity(Intent(this, MyMovieGroupsActivity::class.java))
        } else {
            showCategoryBottomDialog(category)
        }
    }

    /** Shows the category's movies, after the PIN when it is locked. */
    private fun openCategory(category: VodCategoryModel) {
        // The selection and currentCategoryId are set before the fetch starts, so the fetch's
        // result passes the category check.
        val open = {
            isViewingFavorites = category.category_id == "FAV_MOVIES_ID"
            currentCategoryId = category.category_id
            val index = categoriesList.indexOfFirst { it.category_id == category.category_id }
            if (index != -1) {
                // The row is found by id in categoriesList, so nothing is highlighted if the list
                // no longer holds it.
                categoryAdapter.setSelectedPosition(index)
                categoryAdapter.notifyItemChanged(index)
            }
            fetchMoviesForCategoryAPI(currentCategoryId)
        }
        // For a locked category the PIN dialog runs first, and open runs only on success.
        if (isCategoryLocked(category.category_id)) checkOrSetPin(open) else open()
    }

    /**
     * Builds the actions for the row's kind. "All" gets Play only. Favourites get Play and Manage.
     * A custom group gets Play, Manage, Rename, Lock and Delete. A playlist category gets Play,
     * Favourite, Up, Down, Rename, Lock and Hide.
     */
    private fun showCategoryBottomDialog(category: VodCategoryModel) {
        val id = category.category_id
        val isManual = id.startsWith("CUSTOM_")
        val isLocked = isCategoryLocked(id)
        val isFav = id in getFavoriteCategories()
        val actions = mutableListOf<DialogOption>()
        actions.add(DialogOption(R.drawable.a_ic_play, getString(R.string.category_option_play)) { openCategory(category) })
        if (isManual || id == "FAV_MOVIES_ID") {
            actions.add(DialogOption(R.drawable.a_ic_search, getString(R.string.manage_channels)) {
                startActivity(Intent(this, ManageMovieGroupActivity::class.java).putExtra("GROUP_ID", id).putExtra("GROUP_NAME", category.category_name))
            })
        }
        // Favouriting and reordering apply only to playlist categories.
        if (id != "ALL_MOVIES_ID" && id != "FAV_MOVIES_ID" && !isManual) {
            // isFav is read when the dialog opens, so the toggle knows which way to go.
            actions.add(DialogOption(R.drawable.a_ic_star, getString(if (isFav) R.string.btn_remove_favorite else R.string.btn_add_favorite)) { toggleFavoriteCategory(id, isFav) })
            actions.add(DialogOption(R.drawable.a_ic_arrow_up, getString(R.string.category_option_move_up)) { moveCategory(category, -1) })
            actions.add(DialogOption(R.drawable.a_ic_arrow_down, getString(R.string.category_option_move_down)) { moveCategory(category, 1) })
        }
        if (id != "ALL_MOVIES_ID" && id != "FAV_MOVIES_ID") {
            actions.add(DialogOption(R.drawable.a_ic_edit, getString(R.string.category_option_rename)) { renameCategory(category) })
            actions.add(DialogOption(R.drawable.a_ic_lock, getString(if (isLocked) R.string.btn_unlock_category else R.string.btn_lock_category)) {
                // Locking and unlocking both need the PIN.
                checkOrSetPin { toggleCategoryLock(id) }
            })
            actions.add(DialogOption(R.drawable.a_ic_hide, getString(if (isManual) R.string.category_option_delete else R.string.category_option_hide)) { hideCategory(category) })
        }
        // The title drops the star prefix of favourite categories and custom groups.
        showOptions(R.layout.live_dialog_category_options, R.id.tv_cat_options_title, R.id.recycler_cat_options, category.category_name?.replace("⭐ ", "") ?: "", actions)
    }

    /** Shows the actions in a bottom dialog on one of Live's option layouts; a chosen action first closes it. */
    private fun showOptions(layout: Int, titleId: Int, recyclerId: Int, title: String, actions: List<DialogOption>) {
        // Only one options dialog is tracked at a time, so any open one is closed first.
        activeDialog?.dismiss()
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setDimAmount(0.3f)
        dialog.findViewById<TextView>(titleId).text = title
        val recyclerOptions = dialog.findViewById<RecyclerView>(recyclerId)
        // Up to four actions fill one row; more wrap into rows of six.
        recyclerOptions.layoutManager = GridLayoutManager(this, if (actions.size > 4) 6 else actions.size)
        // Each action is wrapped so the dialog closes before the action runs. An action that opens
        // another dialog therefore does not stack on this one.
        recyclerOptions.adapter = CompactDialogOptionsAdapter(this, actions.map { DialogOption(it.iconRes, it.label) { dialog.dismiss(); it.action() } })
        // The identity check matters because the dismissal of an older dialog can be reported
        // after a newer one has taken the slot. Without it, the newer one would be forgotten and
        // left open on destroy.
        dialog.setOnDismissListener { if (activeDialog === dialog) activeDialog = null }
        activeDialog = dialog
        dialog.show()
    }

    private fun toggleFavoriteCategory(id: String, wasFav: Boolean) {
        val favorites = getFavoriteCategories().toMutableList()
        // The id list is rewritten whole. Calling loadCategories then moves the category into or
        // out of the starred block.
        if (wasFav) favorites.remove(id) else favorites.add(id)
        getSharedPreferences("TVPLUSPRO_FAVORITES_$playlistUniqueId", Context.MODE_PRIVATE).edit()
            .putString("FAV_CATEGORIES_MOVIES", gson.toJson(favorites)).apply()
        Toast.makeText(this, getString(if (wasFav) R.string.toast_removed_favorite else R.string.toast_added_favorite), Toast.LENGTH_SHORT).show()
        loadCategories()
    }

    /** Moves a playlist category one row up (-1) or down (1), never above the fixed rows and groups. */
    private fun moveCategory(category: VodCategoryModel, step: Int) {
        // The move works on categoriesList directly and saves the resulting order.
        val index = categoriesList.indexOfFirst { it.category_id == category.category_id }
        // The first movable index is one past the last fixed row or custom group. With [All, Fav,
        // Add, CUSTOM_1, A, B], firstMovable is 4, so A cannot move up and B cannot move down.
        val firstMovable = categoriesList.indexOfLast { it.category_id in FIXED_ROWS || it.category_id.startsWith("CUSTOM_") } + 1
        val target = index + step
        if (index == -1 || target < firstMovable || target >= categoriesList.size) return
        Collections.swap(categoriesList, index, target)
        // Saved ids exclude the fixed rows. Starred and regular categories share this one list,
        // and applyCategoryCustomOrder sorts each block by it. It only takes effect when
        // GLOBAL_CATEGORY_ORDER is neither "a_z" nor "z_a".
        orderPrefs.edit().putString("ORDER_CATEGORIES_MOVIES", gson.toJson(categoriesList.map { it.category_id }.filter { it !in FIXED_ROWS })).apply()
        // The highlight follows the rows it belongs to. If either swapped row was selected, the
        // selection moves with it.
        if (categoryAdapter.selectedPosition == index) categoryAdapter.setSelectedPosition(target)
        else if (categoryAdapter.selectedPosition == target) categoryAdapter.setSelectedPosition(index)
        updateCategoryList(categoriesList)
    }

    private fun renameCategory(category: VodCategoryModel) {
        askText(getString(R.string.dialog_rename_category), category.category_name?.replace("⭐ ", "") ?: "") { newName ->
            if (category.category_id.startsWith("CUSTOM_")) {
                // A custom group's new name is stored with the star prefix in its group record.
                // Playlist categories keep only the bare name, under CAT_<id>, which
                // processCategories reads.
                saveCustomGroups(getCustomGroups().map { if (it.category_id == category.category_id) it.copy(category_name = "⭐ $newName") else it })
            } else {
                getSharedPreferences("TVPLUSPRO_NAMES_CAT_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE).edit()
                    .putString("CAT_${category.category_id}", newName).apply()
            }
            Toast.makeText(this, getString(R.string.toast_category_renamed), Toast.LENGTH_SHORT).show()
            loadCategories()
        }
    }

    private fun toggleCategoryLock(id: String) {
        val locked = getStringList(playlistPrefs, "LOCKED_CATEGORIES_MOVIES", LockedCategoriesType()).toMutableList()
        // remove returns whether the id was in the list, so one call both tests and unlocks.
        // Otherwise the id is added.
        val wasLocked = locked.remove(id)
        if (!wasLocked) locked.add(id)
        playlistPrefs.edit().putString("LOCKED_CATEGORIES_MOVIES", gson.toJson(locked)).apply()
        Toast.makeText(this, getString(if (wasLocked) R.string.toast_category_unlocked else R.string.toast_category_locked), Toast.LENGTH_SHORT).show()
        // Only redrawn, not reloaded, since locking does not change the list's order or contents.
        categoryAdapter.notifyDataSetChanged()
    }

    /** A playlist category is hidden; a custom group is deleted with its movies. */
    private fun hideCategory(category: VodCategoryModel) {
        val id = category.category_id
        if (id.startsWith("CUSTOM_")) {
            // A deleted group's movie list is removed with it, so no stored list is left under its
            // id.
            saveCustomGroups(getCustomGroups().filter { it.category_id != id })
            getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE).edit().remove("CHANNELS_$id").apply()
            Toast.makeText(this, getString(R.string.toast_group_deleted), Toast.LENGTH_SHORT).show()
        } else {
            // The id is appended to the stored hidden list. processCategories filters it out on
            // the reload below.
            playlistPrefs.edit().putString("HIDDEN_CATEGORIES_MOVIES", gson.toJson(getStringList(playlistPrefs, "HIDDEN_CATEGORIES_MOVIES", HiddenCategoriesType()) + id)).apply()
            Toast.makeText(this, getString(R.string.toast_category_hidden), Toast.LENGTH_SHORT).show()
        }
        loadCategories()
    }

    /**
     * Parses the locked list from preferences on every call, so each check reflects the latest
     * save.
     */
    fun isCategoryLocked(id: String) = id in getStringList(playlistPrefs, "LOCKED_CATEGORIES_MOVIES", LockedCategoriesType())

    private fun getFavoriteCategories(): List<String> =
        getStringList(getSharedPreferences("TVPLUSPRO_FAVORITES_$playlistUniqueId", Context.MODE_PRIVATE), "FAV_CATEGORIES_MOVIES", FavoriteCategoriesType())

    /**
     * A missing key reads as "[]". A stored JSON null also becomes an empty list.
     */
    private fun getStringList(prefs: android.content.SharedPreferences, key: String, token: TypeToken<out List<String>>): List<String> =
        gson.fromJson(prefs.getString(key, "[]"), token.type) ?: emptyList()

    /**
     * sortedBy is stable, so categories missing from the saved order keep their incoming order
     * after the saved ones. With a saved order of ["7","3"], the list [3, 5, 7] becomes [7, 3, 5].
     */
    private fun applyCategoryCustomOrder(list: List<VodCategoryModel>): List<VodCategoryModel> {
        val savedOrder: List<String> = gson.fromJson(orderPrefs.getString("ORDER_CATEGORIES_MOVIES", "[]"), CategoryCustomOrderSavedIds().type) ?: emptyList()
        return list.sortedBy { cat -> savedOrder.indexOf(cat.category_id).let { if (it == -1) Int.MAX_VALUE else it } }
    }

    /**
     * Custom groups are stored as whole VodCategoryModel objects in one JSON list, in the order
     * they are shown.
     */
    private fun getCustomGroups(): MutableList<VodCategoryModel> =
        gson.fromJson(getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE).getString("GROUPS", "[]"), CustomGroupsType().type)
            ?: mutableListOf()

    private fun saveCustomGroups(groups: List<VodCategoryModel>) {
        getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE).edit().putString("GROUPS", gson.toJson(groups)).apply()
    }

    /**
     * "All" and Favourites are stored under their own ids, the Add group row is skipped, and every
     * other id is stored as COUNT_<id>. These are the keys processCategories reads back.
     */
    fun saveCachedCategoryCounts() {
        val editor = getSharedPreferences("TVPLUSPRO_COUNTS_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE).edit()
        for ((id, count) in categoryMovieCountsCache) {
            when {
                id == "ALL_MOVIES_ID" || id == "FAV_MOVIES_ID" -> editor.putInt(id, count)
                id != "ADD_GROUP_ID" -> editor.putInt("COUNT_$id", count)
            }
        }
        editor.apply()
    }

    // ---- movies ----

    fun fetchMoviesForCategoryAPI(categoryId: String) {
        // The URL is read before the IO coroutine starts. The id passed on is stripped of the star
        // prefix.
        val savedPlaylistUrl = identityPrefs.getString("SAVED_PLAYLIST_URL", "") ?: ""
        lifecycleScope.launch(Dispatchers.IO) {
            fetchMoviesForCategory(categoryId, this@MoviesActivity, categoryId.replace("⭐ ", ""), savedPlaylistUrl)
        }
    }

    /** Numbers the movies 1, 2, 3... in display order and puts them on the grid, favourites starred. */
    fun updateMovieGrid(movies: List<VodStreamModel>) {
        // orderIndex is written on the passed objects themselves, so the numbers follow the list
        // order at each update.
        movies.forEachIndexed { index, movie -> movie.orderIndex = index + 1 }
        // The favourites set is rebuilt from preferences on each update, so stars match the stored
        // list.
        movieAdapter.updateData(movies, getFavorites().map { it.stream_id }.toSet())
        isFirstAppLoad = false
    }

    /**
     * Parses the stored list on every call and returns a fresh list, so editing the result changes
     * nothing until it is written back.
     */
    fun getFavorites(): MutableList<VodStreamModel> {
        val json = getSharedPreferences("TVPLUSPRO_FAV_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE).getString("FAV_MOVIES", "[]")
        return gson.fromJson(json, FavoritesType().type) ?: mutableListOf()
    }

    /**
     * A custom group's movies are stored whole under CHANNELS_<groupId>. The list order is the
     * group's display order.
     */
    fun getCustomGroupMovies(groupId: String): List<VodStreamModel> {
        val json = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE).getString("CHANNELS_$groupId", "[]")
        return gson.fromJson(json, CustomGroupMoviesType().type) ?: mutableListOf()
    }

    fun saveCustomGroupMovies(groupId: String, movies: MutableList<VodStreamModel>) {
        getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE).edit()
            .putString("CHANNELS_$groupId", gson.toJson(movies)).apply()
    }

    /** The saved order of a category (stream ids) first, the movies it does not name after them. */
    fun applyMovieCustomOrder(categoryId: String, movies: MutableList<VodStreamModel>): MutableList<VodStreamModel> {
        // With a saved order of [30, 10] and movies with ids [10, 20, 30], the result is [30, 10,
        // 20]. Saved ids with no matching movie are skipped.
        val savedOrder: List<Int> = gson.fromJson(orderPrefs.getString("ORDER_MOVIES_$categoryId", "[]"), MovieCustomOrderSavedIds().type) ?: emptyList()
        // With no saved order, the same list instance is returned unchanged.
        if (savedOrder.isEmpty()) return movies
        val ordered = savedOrder.mapNotNull { id -> movies.firstOrNull { it.stream_id == id } }.toMutableList()
        ordered.addAll(movies.filter { it.stream_id !in savedOrder })
        return ordered
    }

    fun saveMovieCustomOrder(categoryId: String, movies: MutableList<VodStreamModel>) {
        orderPrefs.edit().putString("ORDER_MOVIES_$categoryId", gson.toJson(movies.map { it.stream_id })).apply()
    }

    /**
     * Drops the movies in HIDDEN_MOVIES and applies the names in TVPLUSPRO_NAMES_MOVIES_<id>. Both
     * are keyed as the playlist import keys them (see movieKey).
     */
    fun filterHiddenMoviesAndRename(movies: List<VodStreamModel>): List<VodStreamModel> {
        // Both lookups are read once per call, not once per movie.
        val hidden = getHiddenMovies()
        val names = getSharedPreferences("TVPLUSPRO_NAMES_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE)
        return movies.filter { movieKey(it) !in hidden }.map { movie ->
            names.getString("NAME_${movieKey(movie)}", null)?.let { movie.copy(name = it) } ?: movie
        }
    }

    /**
     * Hidden movies are stored as movieKey values in the playlist's settings file.
     */
    private fun getHiddenMovies(): List<Int> = gson.fromJson(playlistPrefs.getString("HIDDEN_MOVIES", "[]"), HiddenMoviesType().type) ?: emptyList()

    /** The Xtream stream id from the movie URL (…/<id>.<ext>), or its hash when it is not a number, as M3UParser keys it. */
    private fun movieKey(movie: VodStreamModel): Int =
        movie.url.substringAfterLast('/').substringBeforeLast('.').let { it.toIntOrNull() ?: it.hashCode() }

    /**
     * Searches every movie of the playlist, not only the open category.
     */
    fun searchAllMoviesGlobally(query: String) {
        if (globalMoviesRamCache != null) {
            performSearchFilter(query)
            return
        }
        // The whole movie list is fetched once, with an empty category id, and kept in memory.
        val playlistUrl = identityPrefs.getString("SAVED_PLAYLIST_URL", "") ?: ""
        // The callback may arrive on any thread. Building the cache and searching are moved to the
        // IO dispatcher.
        M3UParser.fetchStreamsForCategory(this, playlistUrl, "", "get_vod_streams") { items ->
            lifecycleScope.launch(Dispatchers.IO) { loadGlobalMoviesAndSearch(items, query) }
        }
    }

    /** Up to 100 movies of the global cache whose name holds the query. */
    fun performSearchFilter(query: String) {
        lifecycleScope.launch(Dispatchers.Default) {
            // Reads the cache once, so a concurrent reset to null does not change the source
            // mid-filter.
            val source = globalMoviesRamCache ?: return@launch
            // Both sides are lowercased, so matching ignores case. Matches keep the cache's order,
            // and only the first 100 are kept. An empty query matches every named movie.
            val filtered = source.filter { it.name?.lowercase()?.contains(query.lowercase()) == true }.take(100).toMutableList()
            withContext(Dispatchers.Main) { applyFilteredMovies(this, filtered) }
        }
    }

    private fun showMovieBottomDialog(movie: VodStreamModel) {
        // Inside a custom group the favourite toggle and Hide are left out. Inside favourites only
        // Hide is left out.
        val inGroup = currentCategoryId.startsWith("CUSTOM_")
        val isFav = getFavorites().any { it.stream_id == movie.stream_id }
        val actions = mutableListOf<DialogOption>()
        actions.add(DialogOption(R.drawable.a_ic_play, getString(R.string.item_option_play)) { playMovie(movie) })
        actions.add(DialogOption(R.drawable.a_ic_tv, getString(R.string.item_option_info)) { showMovieInfo(movie) })
        if (!inGroup) {
            actions.add(DialogOption(R.drawable.a_ic_star, getString(if (isFav) R.string.btn_remove_favorite else R.string.item_option_add_favorite)) {
                // The toggle runs on the IO dispatcher. FavoriteMovieToggle receives the activity
                // for any UI work.
                lifecycleScope.launch(Dispatchers.IO) { FavoriteMovieToggle(this@MoviesActivity, movie).toggle() }
            })
        }
        // Moving applies to a category's own list, not to search results.
        if (etSearch.text.isEmpty()) {
            actions.add(DialogOption(R.drawable.a_ic_arrow_up, getString(R.string.item_option_move_up)) { moveMovie(movie, -1) })
            actions.add(DialogOption(R.drawable.a_ic_arrow_down, getString(R.string.item_option_move_down)) { moveMovie(movie, 1) })
        }
        actions.add(DialogOption(R.drawable.a_ic_edit, getString(R.string.item_option_rename)) { renameMovie(movie) })
        if (!inGroup && currentCategoryId != "FAV_MOVIES_ID") actions.add(DialogOption(R.drawable.a_ic_hide, getString(R.string.item_option_hide)) { hideMovie(movie) })
        showOptions(R.layout.live_dialog_item_options, R.id.tv_options_title, R.id.recycler_item_options, movie.name?.replace("⭐ ", "") ?: "", actions)
    }

    /** Plays the movie full screen in MoviesPlayerActivity; in privacy mode its host is first swapped for its address. */
    fun playMovie(movie: VodStreamModel) {
        // The title passed to the player drops the star prefix.
        val open = { url: String ->
            startActivity(Intent(this, MoviesPlayerActivity::class.java).putExtra("STREAM_URL", url)
                .putExtra("STREAM_TITLE", movie.name?.replace("⭐ ", "")).putExtra("STREAM_TYPE", "MOVIE"))
        }
        // Privacy mode is read from global settings, not per-playlist settings. The URL is
        // resolved off the main thread, and open receives the result.
        if (getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE).getString("PRIVACY_MODE_ENABLED", "no") == "yes") {
            lifecycleScope.launch(Dispatchers.IO) { resolvePrivacyUrl(movie.url, open) }
        } else {
            open(movie.url)
        }
    }

    /** Fetches the movie's details (get_vod_info) behind a loading dialog; MovieInfoLoader shows them. */
    private fun showMovieInfo(movie: VodStreamModel) {
        val playlistUrl = identityPrefs.getString("SAVED_PLAYLIST_URL", "") ?: ""
        // The loading dialog is shown on the main thread before the IO work starts.
        // MovieInfoLoader receives it.
        val loadingDialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage(getString(R.string.dialog_fetching_movie_details)).show()
        lifecycleScope.launch(Dispatchers.IO) { MovieInfoLoader(playlistUrl, movie, this@MoviesActivity, loadingDialog).load() }
    }

    /**
     * The info dialog: title, poster, year and duration, rating, director and cast, plot; the
     * backdrop and cast row from TMDB, the trailer button when the server names a trailer, the
     * favourite star and the watch button.
     */
    fun showProfessionalMovieInfo(movie: VodStreamModel, plot: String, cast: String, director: String, rating: String, releaseDate: String, duration: String) {
        val view = layoutInflater.inflate(R.layout.movies_dialog_movie_info, null)
        // A full-screen dialog. It takes the activeDialog slot below, so onDestroy dismisses it.
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(view)
        val title = movie.name?.replace("⭐ ", "") ?: getString(R.string.unknown_movie)
        view.findViewById<TextView>(R.id.tv_info_name).text = title
        view.findViewById<TextView>(R.id.tv_info_year).text = getString(R.string.movie_info_year_duration, releaseDate, duration)
        view.findViewById<TextView>(R.id.tv_info_rating).text = rating
        view.findViewById<TextView>(R.id.tv_info_genre).text = getString(R.string.movie_info_director_cast, director, cast)
        view.findViewById<TextView>(R.id.tv_info_story).text = plot
        Glide.with(this).load(movie.stream_icon).error(R.drawable.a_ic_tv).into(view.findViewById<ImageView>(R.id.img_info_poster))

        val btnFav = view.findViewById<ImageView>(R.id.btn_info_favorite)
        // The favourite state is held in a shared mutable holder, so updateFavoriteMovie on the IO
        // dispatcher and later taps all see the same current value.
        val isFav = Ref.BooleanRef().apply { element = getFavorites().any { it.stream_id == movie.stream_id } }
        // Gold marks a favourite and white marks a non-favourite.
        btnFav.setColorFilter(if (isFav.element) Color.parseColor("#FFD700") else Color.WHITE)
        btnFav.setOnClickListener {
            // Disabled so a second tap cannot start another update while one is running.
            btnFav.isEnabled = false
            lifecycleScope.launch(Dispatchers.IO) { updateFavoriteMovie(movie, isFav, btnFav) }
        }
        view.findViewById<View>(R.id.btn_watch_now).setOnClickListener { dialog.dismiss(); playMovie(movie) }
        view.findViewById<View>(R.id.btn_info_close).setOnClickListener { dialog.dismiss() }

        val playlistUrl = identityPrefs.getString("SAVED_PLAYLIST_URL", "") ?: ""
        val btnTrailer = view.findViewById<LinearLayout>(R.id.btn_trailer)
        // The trailer and the TMDB details load in parallel coroutines, each given the views it
        // fills.
        lifecycleScope.launch(Dispatchers.IO) { fetchTrailerFromServer(playlistUrl, movie, this@MoviesActivity, btnTrailer) }
        lifecycleScope.launch(Dispatchers.IO) {
            fetchCastFromTMDB(movie.name ?: "", TMDB_API_KEY, view.findViewById(R.id.img_info_backdrop),
                view.findViewById(R.id.layout_cast_section), view.findViewById(R.id.recycler_cast))
        }
        // Any tracked dialog, such as an options dialog, is closed before the info dialog takes
        // the slot.
        activeDialog?.dismiss()
        activeDialog = dialog
        dialog.show()
    }

    private fun moveMovie(movie: VodStreamModel, step: Int) {
        val index = currentDisplayedMovies.indexOfFirst { it.stream_id == movie.stream_id }
        val target = index + step
        // Moving off either end is ignored. With 5 movies, index 4 with step 1 gives target 5 and
        // nothing happens.
        if (index == -1 || target < 0 || target >= currentDisplayedMovies.size) return
        Collections.swap(currentDisplayedMovies, index, target)
        currentCategoryMoviesCache = ArrayList(currentDisplayedMovies)
        // In a custom group the reordered list itself is the group's content. Elsewhere only the
        // stream ids are saved, as the category's order.
        if (currentCategoryId.startsWith("CUSTOM_")) saveCustomGroupMovies(currentCategoryId, currentDisplayedMovies)
        else saveMovieCustomOrder(currentCategoryId, currentDisplayedMovies)
        updateMovieGrid(currentDisplayedMovies)
        // Posted so focus is requested after the grid has laid out the swapped items, and the
        // moved poster keeps focus at its new position.
        gridMovies.post { gridMovies.layoutManager?.findViewByPosition(target)?.requestFocus() }
    }

    private fun renameMovie(movie: VodStreamModel) {
        // The new name is stored by movieKey, so it also applies when the category is next loaded
        // from the playlist.
        askText(getString(R.string.dialog_rename_movie), movie.name?.replace("⭐ ", "") ?: "") { newName ->
            getSharedPreferences("TVPLUSPRO_NAMES_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE).edit().putString("NAME_${movieKey(movie)}", newName).apply()
            // A custom group or the favourites are read back from their own stored list, so the
            // movie is renamed there too; the search cache is built again with the new name.
            val renamed = { list: List<VodStreamModel> -> list.map { if (it.stream_id == movie.stream_id) it.copy(name = newName) else it }.toMutableList() }
            // Other categories need no list rewrite, because filterHiddenMoviesAndRename applies
            // the stored name on load.
            if (currentCategoryId.startsWith("CUSTOM_")) saveCustomGroupMovies(currentCategoryId, renamed(getCustomGroupMovies(currentCategoryId)))
            else if (currentCategoryId == "FAV_MOVIES_ID") getSharedPreferences("TVPLUSPRO_FAV_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE).edit().putString("FAV_MOVIES", gson.toJson(renamed(getFavorites()))).apply()
            globalMoviesRamCache = null
            val index = currentDisplayedMovies.indexOfFirst { it.stream_id == movie.stream_id }
            // The shown copy is replaced rather than edited, and matched by stream id.
            if (index != -1) currentDisplayedMovies[index] = movie.copy(name = newName)
            currentCategoryMoviesCache = ArrayList(currentDisplayedMovies)
            updateMovieGrid(currentDisplayedMovies)
            Toast.makeText(this, getString(R.string.toast_renamed_successfully), Toast.LENGTH_SHORT).show()
        }
    }

    private fun hideMovie(movie: VodStreamModel) {
        // The movie is hidden by its movieKey. Every category that loads the same URL leaves it
        // out.
        playlistPrefs.edit().putString("HIDDEN_MOVIES", gson.toJson(getHiddenMovies() + movieKey(movie))).apply()
        // The search cache is built again without the hidden movie.
        globalMoviesRamCache = null
        // Removed from both lists, so the category cache does not bring it back.
        currentDisplayedMovies.removeAll { it.stream_id == movie.stream_id }
        currentCategoryMoviesCache.removeAll { it.stream_id == movie.stream_id }
        updateMovieGrid(currentDisplayedMovies)
        Toast.makeText(this, getString(R.string.toast_movie_hidden), Toast.LENGTH_SHORT).show()
    }

    private fun askText(title: String, current: String, onSave: (String) -> Unit) {
        activeDialog?.dismiss()
        // The prompt returned by showTextPrompt becomes the tracked dialog, so it closes on
        // destroy or when another opens.
        activeDialog = showTextPrompt(title, current, onSave)
    }

    private fun checkOrSetPin(onSuccess: () -> Unit) {
        activeDialog?.dismiss()
        // onSuccess runs only after the PIN dialog accepts. The dialog itself is tracked like the
        // others.
        activeDialog = showParentalPinDialog(onSuccess)
    }
}

/**
 * The three built-in rows. They are never moved, never stored in the saved category order, and
 * bound the movable range in moveCategory.
 */
private val FIXED_ROWS = listOf("ALL_MOVIES_ID", "FAV_MOVIES_ID", "ADD_GROUP_ID")
