/*
 * Shows up to four live video panes in a landscape grid whose arrangement comes from the launching
 * intent. Each pane gets its own streaming engine, created lazily when a channel is first played
 * there. Per-pane channel lists are saved so panes can be replayed and handed to the full-screen
 * player. Channels are chosen through a two-step dialog: categories come from the local database,
 * then streams are fetched for the picked category, and the choice is played in that pane. onPause
 * releases every engine and onResume replays each pane from its saved state, rebuilding its
 * Fullscreen/Change bar.
 */
package com.pelvavex.live

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pelvavex.R
import com.pelvavex.settings.BaseActivity
import com.pelvavex.settings.BaseStreamingEngine
import com.pelvavex.settings.DatabaseHelper
import com.pelvavex.settings.M3UParser
import com.pelvavex.settings.PlaylistItemTemp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All per-pane arrays below have four slots, and pane index i refers to the same slot in each of
 * them.
 */
class MultiScreenActivity : BaseActivity() {

    /**
     * A slot is null until the pane first plays, and it goes back to null after
     * releaseEngineSafely, so the next play builds a fresh engine.
     */
    private val engines: Array<BaseStreamingEngine?> = arrayOfNulls(4)
    private val videoLayouts: Array<FrameLayout?> = arrayOfNulls(4)
    private val addButtons: Array<ImageButton?> = arrayOfNulls(4)

    // نستخدم containers لحقن شريط التحكم (Fullscreen/Change) داخلها
    private val containers: Array<FrameLayout?> = arrayOfNulls(4)

    /**
     * Selects one branch in applyLayoutConfiguration; a value matching no branch leaves all four
     * panes active, the same as the 2x2 grid.
     */
    private var layoutType: String = "LAYOUT_2X2"

    /**
     * When this is empty, onCreate autoplays nothing and every pane waits for its add button.
     */
    private var currentUrlToPlay: String = ""

    // بيانات آخر قناة لكل شاشة لإعادة تشغيلها عند العودة وإرسالها لصفحة الـ Fullscreen
    private val lastPlayedUrls = arrayOfNulls<String>(4)
    /**
     * Kept in step with lastPlayedUrls by playChannelOnScreen; only that method writes these four
     * arrays.
     */
    private val lastChannelUrls = arrayOfNulls<Array<String>?>(4)
    private val lastChannelNames = arrayOfNulls<Array<String>?>(4)
    private val lastChannelIds = arrayOfNulls<IntArray?>(4)
    private val lastChannelIcons = arrayOfNulls<Array<String>?>(4)
    /**
     * Defaults to 0 for panes that never played, which onResume then passes as the selected index.
     */
    private val lastSelectedIndexes = IntArray(4)

    /**
     * setContentView must run before initViews, and initViews before applyLayoutConfiguration,
     * because the latter reads the containers that initViews fills.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // إجبار الشاشات على العرض الأفقي عند تشغيل الشاشة المتعددة
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Keeps the display awake while the panes play without touch input.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUI()
        setContentView(R.layout.activity_multi_screen)

        // A missing extra falls back to the 2x2 grid, with all four panes active.
        layoutType = intent.getStringExtra("LAYOUT_TYPE") ?: "LAYOUT_2X2"

        val passedPlaylistId = intent.getStringExtra("PLAYLIST_ID") ?: ""
        // Used as the playlist_id filter for the category query and forwarded to the full-screen
        // player.
        playlistUniqueId = passedPlaylistId

        currentUrlToPlay = intent.getStringExtra("CURRENT_URL") ?: ""

        // استقبال مصفوفات القنوات من الـ Intent
        passedChannelUrls = intent.getStringArrayExtra("CHANNEL_URLS")
        // Any of these arrays may be null when the caller omits them; onCreate and onResume
        // substitute single-entry defaults in that case.
        passedChannelNames = intent.getStringArrayExtra("CHANNEL_NAMES")
        passedChannelIds = intent.getIntArrayExtra("CHANNEL_IDS")
        passedChannelIcons = intent.getStringArrayExtra("CHANNEL_ICONS")
        passedCurrentIndex = intent.getIntExtra("CURRENT_INDEX", 0)

        initViews()
        applyLayoutConfiguration()

        // تشغيل القناة الحالية في الشاشة الأولى تلقائياً عند فتح الصفحة
        if (currentUrlToPlay.isNotEmpty()) {
            // Without a passed list, the pane gets a one-channel list built from the current URL,
            // so the Fullscreen button still has something to open.
            val fallbackUrls = passedChannelUrls ?: arrayOf(currentUrlToPlay)
            val fallbackNames = passedChannelNames ?: arrayOf("Multi-Screen")
            val fallbackIds = passedChannelIds ?: intArrayOf(0)
            val fallbackIcons = passedChannelIcons ?: arrayOf("")

            // Pane 0 is the target because every layout branch keeps index 0 active.
            playChannelOnScreen(
                0,
                currentUrlToPlay,
                fallbackUrls,
                fallbackNames,
                fallbackIds,
                fallbackIcons,
                passedCurrentIndex
            )
        }
    }

    /**
     * Each branch hides, resizes or moves panes through their containers and removes the hidden
     * indexes from activeIndexes. The loop at the end then tears down every pane that is not
     * listed.
     */
    private fun applyLayoutConfiguration() {
        val row1 = findViewById<LinearLayout>(R.id.row_1)
        val row2 = findViewById<LinearLayout>(R.id.row_2)

        // Starts with all four panes, and each branch removes the ones its layout hides.
        val activeIndexes = java.util.ArrayList<Int>()
        activeIndexes.add(0); activeIndexes.add(1); activeIndexes.add(2); activeIndexes.add(3)

        when (layoutType) {
            "LAYOUT_2X2" -> {
            }
            "LAYOUT_1_LEFT_1_RIGHT" -> {
                row2.visibility = View.GONE
                containers[2]?.visibility = View.GONE
                containers[3]?.visibility = View.GONE
                // With row2 gone, row1 gets weight 2 so it takes the freed height, and panes 0 and
                // 1 sit left and right.
                row1.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2f)
                // Passing a boxed Integer removes by value rather than by position, so index 2 is
                // removed even after earlier removals shift positions.
                activeIndexes.remove(Integer.valueOf(2)); activeIndexes.remove(Integer.valueOf(3))
            }
            "LAYOUT_1_TOP_2_BOTTOM" -> {
                containers[1]?.visibility = View.GONE
                // Pane 0 gets weight 2 against a weightSum of 2, so it fills the top row alone
                // while row2 keeps panes 2 and 3.
                containers[0]?.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f)
                row1.weightSum = 2f
                activeIndexes.remove(Integer.valueOf(1))
            }
            "LAYOUT_1_BOTTOM_2_TOP" -> {
                containers[3]?.visibility = View.GONE
                containers[2]?.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f)
                row2.weightSum = 2f
                activeIndexes.remove(Integer.valueOf(3))
            }
            "LAYOUT_1_TOP_3_BOTTOM" -> {
                // Pane 1 moves to the front of row2. Row1 (weightSum 2, pane 0 at weight 2) then
                // holds one wide pane, and row2 (weightSum 3) holds panes 1, 2 and 3 at weight 1
                // each. No index is removed, so all four stay active.
                row1.removeView(containers[1])
                row2.addView(containers[1], 0)
                containers[0]?.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f)
                containers[1]?.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                containers[2]?.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                containers[3]?.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                row1.weightSum = 2f
                row2.weightSum = 3f
            }
            "LAYOUT_1_TOP_1_BOTTOM" -> {
                // No weightSum is set here, so each row sums its visible children: pane 0 and pane
                // 2 each have weight 2 and fill their rows.
                containers[1]?.visibility = View.GONE
                containers[3]?.visibility = View.GONE
                containers[0]?.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f)
                containers[2]?.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f)
                activeIndexes.remove(Integer.valueOf(1)); activeIndexes.remove(Integer.valueOf(3))
            }
        }

        // إيقاف وإخفاء الشاشات غير المستخدمة ليتحرر محرك المشغل تماماً
        for (i in 0 until 4) {
            // For inactive panes the engine is normally still null at this point, so the call
            // mainly clears their video layout; the button and container are then hidden.
            if (!activeIndexes.contains(i)) {
                releaseEngineSafely(i)
                addButtons[i]?.visibility = View.GONE
                containers[i]?.visibility = View.GONE
            }
        }
    }

    /**
     * Called again in onResume because the bars can return while the activity is away.
     */
    private fun hideSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    /**
     * The four lookups per array follow pane order 0 to 3, which every other per-pane array relies
     * on.
     */
    private fun initViews() {
        videoLayouts[0] = findViewById(R.id.video_layout_1)
        videoLayouts[1] = findViewById(R.id.video_layout_2)
        videoLayouts[2] = findViewById(R.id.video_layout_3)
        videoLayouts[3] = findViewById(R.id.video_layout_4)

        addButtons[0] = findViewById(R.id.btn_add_1)
        addButtons[1] = findViewById(R.id.btn_add_2)
        addButtons[2] = findViewById(R.id.btn_add_3)
        addButtons[3] = findViewById(R.id.btn_add_4)

        containers[0] = findViewById(R.id.container_screen_1)
        containers[1] = findViewById(R.id.container_screen_2)
        containers[2] = findViewById(R.id.container_screen_3)
        containers[3] = findViewById(R.id.container_screen_4)

        for (i in 0 until 4) {
            // Kotlin gives each loop pass its own i, so each button opens the selector for its own
            // pane.
            addButtons[i]?.setOnClickListener { openChannelSelectorForScreen(i) }
        }
    }

    /**
     * The same RecyclerView shows categories first, then the channels of the picked category.
     */
    private fun openChannelSelectorForScreen(screenIndex: Int) {
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_channel_selector)

        dialog.window?.let { window ->
            val desiredWidth = (resources.displayMetrics.widthPixels * 0.45).toInt()
            // Width is 45% of the screen but at least 600 px. For example, 1280 px gives 576,
            // raised to 600; 1920 px gives 864. Height is always 85%.
            val finalWidth = if (desiredWidth < 600) 600 else desiredWidth
            val finalHeight = (resources.displayMetrics.heightPixels * 0.85).toInt()
            window.setLayout(finalWidth, finalHeight)
        }
        // A transparent window background lets the dialog layout's own background and shape show.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

        val tvTitle = dialog.findViewById<TextView>(R.id.tv_selector_title)
        val rvList = dialog.findViewById<RecyclerView>(R.id.rv_selector_list)
        val pbLoading = dialog.findViewById<ProgressBar>(R.id.pb_selector_loading)

        rvList.layoutManager = LinearLayoutManager(this)
        // The dialog is shown at once while categories load, with the progress bar visible.
        loadCategories(tvTitle, rvList, pbLoading, dialog, screenIndex)
        dialog.show()
    }

    /**
     * The query runs on the IO dispatcher, and the adapter is set back on the main thread.
     * lifecycleScope drops the work if the activity is destroyed first.
     */
    private fun loadCategories(tvTitle: TextView, rvList: RecyclerView, pbLoading: ProgressBar, dialog: Dialog, screenIndex: Int) {
        tvTitle.text = getString(R.string.categories_title)
        pbLoading.visibility = View.VISIBLE

        lifecycleScope.launch(Dispatchers.IO) {
            val categories = mutableListOf<LiveCategory>()
            // A new helper is built on each call, and use closes both the database and the cursor
            // when reading ends.
            val dbHelper = DatabaseHelper(this@MultiScreenActivity)
            val db = dbHelper.getReadableDatabase(DatabaseHelper.DB_PASSWORD)
            db.use { tempDb ->
                tempDb.query("channels", null, "type = ? AND playlist_id = ?", arrayOf("live_category", playlistUniqueId), null, null, null).use { cursor ->
                    val nameIdx = cursor.getColumnIndexOrThrow("name")
                    // The category id is read from the url column of these rows and passed on as
                    // category_id for the stream fetch.
                    val urlIdx = cursor.getColumnIndexOrThrow("url")
                    while (cursor.moveToNext()) {
                        val name = cursor.getString(nameIdx)
                        val id = cursor.getString(urlIdx)
                        // The third argument is always 0 for every category built here.
                        categories.add(LiveCategory(
                            category_id = id,
                            category_name = name,
                            0
                        ))
                    }
                }
            }

            // An empty result still installs an empty adapter, with no message shown.
            withContext(Dispatchers.Main) {
                pbLoading.visibility = View.GONE
                rvList.adapter = SelectorCategoryAdapter(categories) { selectedCategory ->
                    loadChannels(tvTitle, rvList, pbLoading, dialog, screenIndex, selectedCategory)
                }
                rvList.requestFocus()
            }
        }
    }

    /**
     * The stream request goes through M3UParser with the playlist URL saved in shared preferences.
     * The callback is moved to the main thread before it touches any views.
     */
    private fun loadChannels(tvTitle: TextView, rvList: RecyclerView, pbLoading: ProgressBar, dialog: Dialog, screenIndex: Int, category: LiveCategory) {
        tvTitle.text = category.category_name
        // Clearing the adapter first stops the category rows from being clicked while channels
        // load.
        rvList.adapter = null
        pbLoading.visibility = View.VISIBLE

        val sharedPrefs = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", MODE_PRIVATE)
        val url = sharedPrefs.getString("SAVED_PLAYLIST_URL", "") ?: ""

        M3UParser.fetchStreamsForCategory(this, url, category.category_id, "get_live_streams") { streams ->
            lifecycleScope.launch(Dispatchers.Main) {
                // A null or empty result shows a toast and leaves the list empty under the
                // category title.
                pbLoading.visibility = View.GONE
                if (streams != null && streams.isNotEmpty()) {
                    // On selection, the whole stream list is turned into parallel arrays so the
                    // pane and the Fullscreen button can navigate it.
                    rvList.adapter = SelectorChannelAdapter(streams) { selectedChannel ->
                        dialog.dismiss()

                        // بناء مصفوفات القنوات لإرسالها لصفحة الـ Fullscreen
                        val channelUrls = Array(streams.size) { i -> streams[i].url ?: "" }
                        // Null fields become "" so the arrays hold no nulls. An id is the URL's
                        // hashCode, or 0 when the URL is null.
                        val channelNames = Array(streams.size) { i -> streams[i].name ?: "" }
                        val channelIds = IntArray(streams.size) { i -> streams[i].url?.hashCode() ?: 0 }
                        val channelIcons = Array(streams.size) { i -> streams[i].logo ?: "" }
                        // The chosen item comes from streams itself, so indexOf finds a match; if
                        // equal items repeat, the first index is used.
                        val selectedIndex = streams.indexOf(selectedChannel)

                        val selectedUrl = selectedChannel.url ?: ""

                        // 1. حفظ القناة المختارة لهذه الشاشة
                        saveLastChannelForScreen(screenIndex, selectedUrl)

                        // 2. تشغيل القناة في الشاشة وحفظ كل بيانات المصفوفات خصيصاً لصفحة الـ Fullscreen
                        playChannelOnScreen(screenIndex, selectedUrl, channelUrls, channelNames, channelIds, channelIcons, selectedIndex)
                    }
                    rvList.requestFocus()
                } else {
                    android.widget.Toast.makeText(this@MultiScreenActivity, getString(R.string.toast_no_channels), android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // تشغيل قناة في شاشة محددة وحفظ بياناتها وإنشاء شريط التحكم الخاص بها
    fun playChannelOnScreen(
        screenIndex: Int,
        url: String,
        channelUrls: Array<String> = arrayOf(url),
        channelNames: Array<String> = arrayOf("Multi-Screen"),
        channelIds: IntArray = intArrayOf(0),
        channelIcons: Array<String> = arrayOf(""),
        selectedIndex: Int = 0
    ) {
        // The work is posted to the main dispatcher rather than run inline, so the saved state and
        // bar appear slightly after the call returns. Calls from onResume therefore run in pane
        // order.
        lifecycleScope.launch(Dispatchers.Main) {
            // The engine is only initialised when the pane's video layout exists; otherwise the
            // new slot holds an uninitialised engine.
            if (engines[screenIndex] == null) {
                engines[screenIndex] = ExoPlayerMultiScreenEngineImpl()
                videoLayouts[screenIndex]?.let { engines[screenIndex]?.initialize(this@MultiScreenActivity, it) }
            }

            engines[screenIndex]?.setResizeMode(0)

            // Hiding the add button marks the pane as playing; the Change button takes over as the
            // way to switch channels.
            addButtons[screenIndex]?.visibility = View.GONE

            // The video surface is made non-focusable so D-pad focus lands on the bar's buttons
            // instead.
            videoLayouts[screenIndex]?.apply {
                isFocusable = false
                isClickable = false
                setBackgroundResource(0)
                setPadding(0, 0, 0, 0)
            }

            lastPlayedUrls[screenIndex] = url
            lastChannelUrls[screenIndex] = channelUrls
            lastChannelNames[screenIndex] = channelNames
            lastChannelIds[screenIndex] = channelIds
            lastChannelIcons[screenIndex] = channelIcons
            lastSelectedIndexes[screenIndex] = selectedIndex

            // Only the URL is stored again here; the arrays were already saved above.
            saveLastChannelForScreen(screenIndex, url)

            // =========================================================================
            // إنشاء شريط التحكم (Fullscreen/Change) فوق الصورة المصغرة بعد إزالة القديم
            // =========================================================================
            val existingControls = containers[screenIndex]?.findViewWithTag<LinearLayout>("controls_layout_$screenIndex")
            // Removing the earlier bar by its per-pane tag stops bars from stacking when a pane is
            // replayed or changed.
            if (existingControls != null) {
                containers[screenIndex]?.removeView(existingControls)
            }

            // The bar is pinned to the bottom of the pane's container, over the video, with a
            // half-transparent black background.
            val controlsLayout = LinearLayout(this@MultiScreenActivity).apply {
                tag = "controls_layout_$screenIndex"
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.BOTTOM
                )
                // Margins and the 60 px button height are raw pixels, so their visual size varies
                // with screen density.
                params.setMargins(10, 10, 10, 20)
                layoutParams = params
                orientation = LinearLayout.HORIZONTAL
                weightSum = 2f
                setBackgroundColor(android.graphics.Color.parseColor("#80000000")) // خلفية شبه شفافة لشريط التحكم
            }

            val fullscreenButton = Button(this@MultiScreenActivity).apply {
                // Each button has weight 1 in a bar with weightSum 2, so the two buttons split the
                // width evenly.
                val btnParams = LinearLayout.LayoutParams(0, 60, 1f)
                btnParams.setMargins(5, 5, 5, 5)
                layoutParams = btnParams
                text = "Fullscreen"
                textSize = 10f
                setTextColor(android.graphics.Color.WHITE)
                setBackgroundResource(R.drawable.bg_multi_screen_focus)
                isFocusable = true
                isClickable = true
                // The intent carries the arrays passed to this call. Launching it pauses this
                // activity, and onPause releases every pane here.
                setOnClickListener {
                    val fsIntent = Intent(this@MultiScreenActivity, LivePlayerActivity::class.java).apply {
                        putExtra("CHANNEL_URLS", channelUrls)
                        putExtra("CHANNEL_NAMES", channelNames)
                        putExtra("CHANNEL_IDS", channelIds)
                        putExtra("CHANNEL_ICONS", channelIcons)
                        putExtra("CURRENT_INDEX", selectedIndex)
                        putExtra("PLAYLIST_ID", playlistUniqueId)
                    }
                    startActivity(fsIntent)
                }
            }

            val changeButton = Button(this@MultiScreenActivity).apply {
                val btnParams = LinearLayout.LayoutParams(0, 60, 1f)
                btnParams.setMargins(5, 5, 5, 5)
                layoutParams = btnParams
                text = "Change"
                textSize = 10f
                setTextColor(android.graphics.Color.WHITE)
                setBackgroundResource(R.drawable.bg_multi_screen_focus)
                isFocusable = true
                isClickable = true
                // Reopens the two-step selector for the same pane, which replaces the bar and
                // channel when a new pick is made.
                setOnClickListener { openChannelSelectorForScreen(screenIndex) }
            }

            controlsLayout.addView(fullscreenButton)
            controlsLayout.addView(changeButton)
            // When several panes are replayed in a row, as in onResume, the bar handled last keeps
            // the focus requested just below.
            containers[screenIndex]?.addView(controlsLayout)

            // نقل التركيز إلى زر Fullscreen
            fullscreenButton.requestFocus()

            // Playback starts only after the bar is in place, always as live and from position 0.
            engines[screenIndex]?.loadStream(url, isLive = true, startPositionMs = 0L)
        }
    }

    /**
     * Order matters: stop, release, then null the slot so the next play creates a new engine, and
     * finally clear what the engine put in the video layout.
     */
    private fun releaseEngineSafely(index: Int) {
        // If stop or release throws, the later steps are skipped and the slot keeps its engine;
        // the exception is only printed.
        try {
            engines[index]?.stop()
            engines[index]?.release()
            engines[index] = null
            videoLayouts[index]?.removeAllViews()
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Only the URL is recorded; the channel arrays for the pane are left as they were.
     */
    fun saveLastChannelForScreen(index: Int, url: String) {
        lastPlayedUrls[index] = url
    }

    /**
     * Set once in onCreate from the PLAYLIST_ID extra.
     */
    private var playlistUniqueId: String = ""

    /**
     * Both selector adapters build rows from the platform's single-line list item and highlight
     * the focused row in gold with black text for D-pad use.
     */
    inner class SelectorCategoryAdapter(
        private val items: List<LiveCategory>,
        private val onClick: (LiveCategory) -> Unit
    ) : RecyclerView.Adapter<SelectorCategoryAdapter.VH>() {
        /**
         * Padding and text size are set once per created row, while the text and listeners are set
         * in onBindViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            view.findViewById<TextView>(android.R.id.text1).apply {
                setTextColor(android.graphics.Color.WHITE)
                textSize = 16f
                setPadding(30, 25, 30, 25)
            }
            view.isFocusable = true
            view.isClickable = true
            return VH(view)
        }
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.tvName.text = item.category_name
            // Listeners are set on every bind, so a recycled row always refers to its current
            // item.
            holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundColor(if (hasFocus) android.graphics.Color.parseColor("#FFD700") else android.graphics.Color.TRANSPARENT)
                holder.tvName.setTextColor(if (hasFocus) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
            holder.itemView.setOnClickListener { onClick(item) }
        }
        override fun getItemCount() = items.size
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(android.R.id.text1)
        }
    }

    /**
     * This adapter mirrors the category adapter but lists stream items by name.
     */
    inner class SelectorChannelAdapter(
        private val items: List<PlaylistItemTemp>,
        private val onClick: (PlaylistItemTemp) -> Unit
    ) : RecyclerView.Adapter<SelectorChannelAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            view.findViewById<TextView>(android.R.id.text1).apply {
                setTextColor(android.graphics.Color.WHITE)
                textSize = 16f
                setPadding(30, 25, 30, 25)
            }
            view.isFocusable = true
            view.isClickable = true
            return VH(view)
        }
        /**
         * A null name is passed straight to the TextView.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.tvName.text = item.name
            holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundColor(if (hasFocus) android.graphics.Color.parseColor("#FFD700") else android.graphics.Color.TRANSPARENT)
                holder.tvName.setTextColor(if (hasFocus) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
            holder.itemView.setOnClickListener { onClick(item) }
        }
        override fun getItemCount() = items.size
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(android.R.id.text1)
        }
    }

    // القنوات المستلمة من الـ Intent
    private var passedChannelUrls: Array<String>? = null
    /**
     * These fields are filled once in onCreate and read only there.
     */
    private var passedChannelNames: Array<String>? = null
    private var passedChannelIds: IntArray? = null
    private var passedChannelIcons: Array<String>? = null
    private var passedCurrentIndex: Int = 0

    override fun onDestroy() {
        // onPause has usually released these already, so the calls here mostly find null slots and
        // just clear the layouts.
        engines.forEachIndexed { index, _ -> releaseEngineSafely(index) }
        super.onDestroy()
    }

    /**
     * Only Glide's memory cache is cleared; the playing engines are left running.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        Glide.get(this).clearMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Glide.get(this).onTrimMemory(level)
        // At RUNNING_LOW and higher trim levels, panes 1 to 3 are paused if they are playing,
        // while pane 0 keeps playing.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            for (i in 1..3) {
                if (engines[i]?.isPlaying() == true) engines[i]?.pause()
            }
        }
    }

    /**
     * Every engine is released, but lastPlayedUrls and the saved arrays stay intact so onResume
     * can rebuild each pane.
     */
    override fun onPause() {
        super.onPause()
        engines.forEachIndexed { index, _ -> releaseEngineSafely(index) }
    }

    override fun onResume() {
        super.onResume()
        // Immersive mode is restored after returning, for example from the full-screen player.
        hideSystemUI()
        for (i in 0..3) {
            // Only panes with a non-empty saved URL are replayed; the others keep their add
            // button.
            lastPlayedUrls[i]?.let { url ->
                if (url.isNotEmpty()) {
                    // إعادة تشغيل القنوات النشطة وحقن شريط الأزرار (Fullscreen/Change)
                    val savedChannelUrls = lastChannelUrls[i] ?: arrayOf(url)
                    // Missing arrays fall back to the same single-entry defaults used in onCreate.
                    val savedChannelNames = lastChannelNames[i] ?: arrayOf("Multi-Screen")
                    val savedChannelIds = lastChannelIds[i] ?: intArrayOf(0)
                    val savedChannelIcons = lastChannelIcons[i] ?: arrayOf("")
                    val savedIndex = lastSelectedIndexes[i]

                    // Replaying also rebuilds the control bar, because playChannelOnScreen removes
                    // and re-adds it on every call.
                    playChannelOnScreen(
                        i,
                        url,
                        channelUrls = savedChannelUrls,
                        channelNames = savedChannelNames,
                        channelIds = savedChannelIds,
                        channelIcons = savedChannelIcons,
                        selectedIndex = savedIndex
                    )
                }
            }
        }
    }
}
