package com.pelvavex.live

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelvavex.R
import com.pelvavex.settings.BaseActivity
import com.pelvavex.settings.DatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ActivityClickListener
import unnamed.ConsumeKeyListener
import unnamed.DirectionKeyListener
import unnamed.EditorActionListener
import unnamed.FocusChangeAdapter

class LiveActivity : BaseActivity() {

    private lateinit var tvEpgChannelName: TextView
    lateinit var tvEpgProgramInfo: TextView
    private lateinit var epgContainer: LinearLayout

    lateinit var listCategories: StrictFocusRecyclerView
    lateinit var gridChannels: StrictFocusRecyclerView
    lateinit var etSearch: EditText

    lateinit var previewContainer: FrameLayout
    private lateinit var videoSurfaceContainer: FrameLayout
    private lateinit var previewFocusBorder: View

    private var previewEngine: ExoPlayerPreviewEngineImpl? = null
    private var previewFocusChangeListener: View.OnFocusChangeListener? = null
    private lateinit var previewLoading: android.widget.ProgressBar
    private lateinit var previewError: TextView
    private lateinit var imgDemoPreview: ImageView

    private lateinit var tvPreviewChannelName: TextView
    lateinit var tvPreviewProgramInfo: TextView
    lateinit var btnCatchUp: TextView
    lateinit var btnAddToFav: TextView
    lateinit var btnSearchPreview: TextView

    private lateinit var layoutCategories: LinearLayout
    private lateinit var layoutChannels: LinearLayout

    private lateinit var btnBack: LinearLayout
    private lateinit var btnSideSearch: LinearLayout
    private lateinit var btnBigPlay: ImageView

    private lateinit var navHome: TextView
    private lateinit var navLive: TextView
    private lateinit var navMovies: TextView
    private lateinit var navSeries: TextView

    lateinit var categoryAdapter: CategoryLiveAdapter
    private lateinit var channelAdapter: LiveAdapter

    val categoryChannelCountsCache = HashMap<String, Int>()
    val cachedFavoritesSet = HashSet<Int>()
    private val cachedLockedCategoriesSet = HashSet<String>()
    var lastSelectedChannelIndex: Int = 0
    var playlistUniqueId: String = "default"

    private var activeDialog: android.app.Dialog? = null
    private val lifecycleHandler = Handler(Looper.getMainLooper())
    private var previewRunnable: Runnable? = null
    private var searchJob: Job? = null
    private var epgJob: Job? = null
    private var debouncePreviewJob: Job? = null

    fun fetchChannelsForCategoryAPI(categoryId: String, autoPlayFirst: Boolean) {
        // The star prefix is stripped for the lookup id, but the unmodified categoryId is still
        // passed to the task alongside it.
        val cleanCategoryId = categoryId.replace("⭐ ", "")
        val sharedPref = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", android.content.Context.MODE_PRIVATE)
        // Only a null from getString ends this early; a missing key yields the empty default and
        // the fetch still runs.
        val baseUrl = sharedPref.getString("SAVED_PLAYLIST_URL", "") ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            fetchChannelsTask(categoryId, this@LiveActivity, cleanCategoryId, baseUrl, autoPlayFirst)
        }
    }

    internal fun getFavorites(): List<LiveChannel> {
        // Favorites live in a separate preferences file per playlist, so switching playlists never
        // mixes their favorites.
        val prefs = getSharedPreferences("TVPLUSPRO_FAV_CHANNELS_$playlistUniqueId", MODE_PRIVATE)
        val json = prefs.getString("FAV_LIVE", "[]")
        val type = object : TypeToken<List<LiveChannel>>() {}.type
        // A null result from Gson falls back to an empty list; the "[]" default already gives an
        // empty list when nothing is stored.
        val rawList: List<LiveChannel> = Gson().fromJson(json, type) ?: ArrayList()
        return applyChannelCustomOrder("FAV_LIVE_ID", rawList)
    }

    fun getChannelCount(categoryId: String): Int = categoryChannelCountsCache[categoryId] ?: 0

    fun isFavoriteChannelCached(streamId: Int): Boolean = cachedFavoritesSet.contains(streamId)

    fun getPrivacyUrl(originalUrl: String, callback: (String) -> Unit) {
        // Privacy mode counts as on when the setting was never saved. When it is off, the callback
        // runs at once on the caller's thread.
        if (getSharedPreferences("TVPLUSPRO_SETTINGS", MODE_PRIVATE).getString("PRIVACY_MODE_ENABLED", "yes") == "yes") {
            lifecycleScope.launch(Dispatchers.IO) { privacyUrlTask(originalUrl, callback) }
        } else callback(originalUrl)
    }

    /**
     * Reads the locked categories afresh on every call, while the cached variant below only sees
     * what updateLockedCategoriesCache last loaded.
     */
    fun isCategoryLocked(categoryId: String): Boolean = getLockedCategories().contains(categoryId)

    fun isCategoryLockedCached(categoryId: String): Boolean = cachedLockedCategoriesSet.contains(categoryId)

    fun loadCategoriesFromDatabase() {
        // The demo playlist never touches the database and always shows exactly one category.
        if (playlistUniqueId == "demo_playlist_12345") {
            val fallbackName = "Cha\u00eene de d\u00e9monstration"

            val safeDemoName = try {
                // getIdentifier returns 0 when the resource is absent, and getString(0) then
                // throws, which selects the fallback name.
                getString(resources.getIdentifier("demo_live_category_1", "string", packageName))
            } catch (e: Exception) {
                fallbackName
            }

            val demoCategories = arrayListOf(LiveCategory("demo_cat_live", safeDemoName, 0))
            processCategories(demoCategories)
            return
        }

        lifecycleScope.launch(Dispatchers.IO) {
            val serverCategories = ArrayList<LiveCategory>()
            val dbHelper = DatabaseHelper(this@LiveActivity)

            // use closes the database even if the query or the cursor reading throws.
            dbHelper.getReadableDatabase(DatabaseHelper.DB_PASSWORD).use { db ->
                val cursor = db.query("channels", null, "type = ? AND playlist_id = ?", arrayOf("live_category", playlistUniqueId), null, null, null)

                cursor.use {
                    val nameIndex = it.getColumnIndexOrThrow("name")
                    val urlIndex = it.getColumnIndexOrThrow("url")

                    while (it.moveToNext()) {
                        val name = it.getString(nameIndex)
                        // Category rows keep the category id in the url column
                        val catId = it.getString(urlIndex)
                        serverCategories.add(LiveCategory(catId, name, 0))
                    }
                }
            }
            processCategories(serverCategories)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_activity_live)
        supportActionBar?.hide()

        val sharedPref = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", MODE_PRIVATE)
        // The playlist id namespaces the per-playlist preferences, such as favorites and custom
        // orders.
        playlistUniqueId = sharedPref.getString("SAVED_PLAYLIST_ID", "") ?: ""

        if (playlistUniqueId.isEmpty()) {
            val url = sharedPref.getString("SAVED_PLAYLIST_URL", "") ?: ""
            // String.hashCode is deterministic, so the same saved URL always maps to the same id.
            // With neither an id nor a URL, everything shares "default".
            playlistUniqueId = if (url.isNotEmpty()) url.hashCode().toString() else "default"
        }

        // The locked-category cache is filled before any list or listener can query it.
        updateLockedCategoriesCache()

        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        layoutCategories = findViewById(R.id.layout_categories)
        layoutChannels = findViewById(R.id.layout_channels)
        listCategories = findViewById(R.id.list_categories)
        gridChannels = findViewById(R.id.grid_channels)
        etSearch = findViewById(R.id.et_search)
        etSearch.hint = getString(R.string.hint_search_live)
        btnBack = findViewById(R.id.btn_back)
        btnSideSearch = findViewById(R.id.btn_side_search)
        btnBigPlay = findViewById(R.id.a_ic_play)

        tvEpgChannelName = findViewById(R.id.tv_epg_channel_name)
        tvEpgProgramInfo = findViewById(R.id.tv_epg_program_info)

        navHome = findViewById(R.id.nav_home)
        navLive = findViewById(R.id.nav_live)
        navMovies = findViewById(R.id.nav_movies)
        navSeries = findViewById(R.id.nav_series)

        previewContainer = findViewById(R.id.player_preview_container)
        videoSurfaceContainer = findViewById(R.id.video_surface_container)
        previewFocusBorder = findViewById(R.id.preview_focus_border)

        previewLoading = findViewById(R.id.pb_live_loading)
        previewError = findViewById(R.id.preview_error)
        imgDemoPreview = findViewById(R.id.img_demo_preview)

        tvPreviewChannelName = findViewById(R.id.tv_preview_channel_name)
        tvPreviewProgramInfo = findViewById(R.id.tv_preview_program_info)
        btnCatchUp = findViewById(R.id.btn_catchup)
        btnAddToFav = findViewById(R.id.btn_add_fav)

        btnSearchPreview = findViewById(R.id.btn_search_preview)

        epgContainer = findViewById(R.id.epg_container)

        // Keeps the search field from taking initial focus, so the remote does not land in the
        // text box.
        etSearch.clearFocus()
        listCategories.isFocusable = true
        gridChannels.isFocusable = true
        listCategories.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        gridChannels.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        listCategories.itemAnimator = null
        gridChannels.itemAnimator = null
        // Keeps up to 20 off-screen item views bound in each list.
        listCategories.setItemViewCacheSize(20)
        gridChannels.setItemViewCacheSize(20)

        // The arrow key that moves between the two panes is mirrored for right-to-left layouts
        val isRtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        // Both panes share the pane-switch listener, told apart by the index 0 for categories and
        // 1 for channels.
        val catCircuitKey = if (isRtl) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
        val chanCircuitKey = if (isRtl) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
        listCategories.setOnKeyListener(DirectionKeyListener(catCircuitKey, 0, this))
        gridChannels.setOnKeyListener(DirectionKeyListener(chanCircuitKey, 1, this))

        // Favorites and counts are loaded first, so mainCategoryWork on the main thread sees both
        // caches filled.
        lifecycleScope.launch(Dispatchers.IO) {
            updateFavoritesCache()
            loadCachedCategoryCounts()
            withContext(Dispatchers.Main) { mainCategoryWork(this@LiveActivity) }
        }

        previewContainer.isClickable = true
        previewContainer.isFocusable = true
        previewContainer.setOnClickListener(ActivityClickListener(this, 0))
        previewContainer.setOnKeyListener(ConsumeKeyListener(0))

        previewFocusChangeListener = FocusChangeAdapter(2, this)
        previewContainer.onFocusChangeListener = previewFocusChangeListener

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    when {
                        // Back first closes an open dialog and only leaves the screen when none is
                        // showing.
                        activeDialog != null -> {
                            activeDialog?.dismiss()
                            activeDialog = null
                        }

                        else -> finish()
                    }
                }
            })

        etSearch.imeOptions = EditorInfo.IME_ACTION_SEARCH
        etSearch.inputType = android.text.InputType.TYPE_CLASS_TEXT

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                // Queries are trimmed and lowercased, so case and surrounding spaces do not change
                // results.
                val queryText = s.toString().trim().lowercase()

                // Every keystroke cancels the previous search, so only the search for the latest
                // text can finish.
                searchJob?.cancel()

                searchJob = lifecycleScope.launch {
                    searchTask(queryText, this@LiveActivity)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        etSearch.setOnEditorActionListener(
            EditorActionListener(
                this,
                0
            )
        )

        // The Live tab takes focus when the screen opens.
        navLive.requestFocus()
    }

    override fun onDestroy() {
        super.onDestroy()
        activeDialog?.dismiss()
        activeDialog = null
        searchJob?.cancel()
        epgJob?.cancel()
        debouncePreviewJob?.cancel()
        // A pending preview must not fire after the activity is gone.
        previewRunnable?.let { lifecycleHandler.removeCallbacks(it) }
        previewRunnable = null

        // The player is stopped before release, and the reference is cleared so it cannot be
        // reused.
        previewEngine?.stop()
        previewEngine?.release()
        previewEngine = null

        // Adapters may never have been set if the screen was destroyed early; the guard avoids
        // touching an uninitialized lateinit.
        if (::categoryAdapter.isInitialized) listCategories.adapter = null
        if (::channelAdapter.isInitialized) gridChannels.adapter = null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls return this newer intent instead of the one that first started the
        // activity.
        setIntent(intent)

        // When the running activity is reused, focus returns to the Live tab.
        navLive.isFocusable = true
        navLive.requestFocus()
    }
}
