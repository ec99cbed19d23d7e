/*
 * Lets the user edit which movies belong to one movie group for the current playlist, either the
 * favourites list or a custom group. onCreate works out the group and a playlist key, reads the
 * group's saved movies from SharedPreferences into selectedMovies, then loads movie categories
 * from the local database and fetches the streams of the first one into currentCategoryMovies. Two
 * three-column grids hold those same lists by reference: the left grid marks movies already chosen
 * and the right grid shows the chosen set. Each selection change mutates selectedMovies, notifies
 * the affected adapters and refreshes the header count. Nothing is written until Complete is
 * pressed, which stores the list, its size and, for favourites, its order, then closes the screen.
 */
package com.pelvavex.movies

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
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
import com.pelvavex.settings.BaseActivity
import com.pelvavex.settings.DatabaseHelper
import com.pelvavex.settings.M3UParser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestOptions

class ManageMovieGroupActivity : BaseActivity() {

    /**
     * Shown as the header title; set in onCreate from the intent extra with its fixed prefix
     * removed, or from a string resource when the extra is absent.
     */
    private var groupName: String = ""
    /**
     * The value "FAV_MOVIES_ID" selects favourites storage. Any other value, including an empty
     * one, becomes the suffix of the custom group's "CHANNELS_<id>" and "COUNT_<id>" keys.
     */
    private var groupId: String = ""

    /**
     * Suffix of every SharedPreferences file this screen reads or writes, and the playlist_id
     * filter of the category query, so groups are kept apart per playlist.
     */
    private var playlistUniqueId: String = "default"

    private lateinit var tvHeaderCount: TextView
    private lateinit var layoutEmptyState: LinearLayout

    private lateinit var rvCategoryMovies: RecyclerView
    private lateinit var rvSelectedMovies: RecyclerView
    private lateinit var selectableAdapter: SelectableMovieAdapter
    private lateinit var selectedAdapter: SelectedMovieAdapter
    /**
     * Working copy of the group. Both adapters hold this same list instance, so it is only changed
     * in place, and each change must be followed by a notify call for the grids to match it.
     */
    private val selectedMovies = mutableListOf<VodStreamModel>()
    /**
     * Movies of the category shown in the left grid; cleared and refilled in place on each
     * category load because the selectable adapter holds this instance.
     */
    private val currentCategoryMovies = mutableListOf<VodStreamModel>()

    private lateinit var btnBack: LinearLayout
    private lateinit var tvHeaderTitle: TextView
    private lateinit var btnComplete: LinearLayout
    private lateinit var btnSelectCategory: TextView
    private lateinit var btnAddAllMovies: LinearLayout
    private lateinit var tvAddAllMoviesText: TextView
    private lateinit var imgAddAllMoviesIcon: ImageView
    private lateinit var btnRemoveAllMovies: LinearLayout
    private lateinit var tvRemoveAllMoviesText: TextView
    private lateinit var imgRemoveAllMoviesIcon: ImageView
    private val allCategories = mutableListOf<VodCategoryModel>()
    /**
     * Id of the most recently requested category; compared when a fetch completes so that the
     * results of an older request are dropped.
     */
    private var currentSelectedCategoryId: String = ""

    /**
     * The call order matters: initViews must run before any other step touches a view, and
     * setupAdapters must run before loadGroupData and the category load, because both end in calls
     * on the lateinit adapters or the grids.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_group)
        supportActionBar?.hide()

        groupId = intent.getStringExtra("GROUP_ID") ?: ""
        // If no name is passed, the localized default group name is used instead.
        groupName = intent.getStringExtra("GROUP_NAME")?.replace("\u2b50 ", "") ?: getString(R.string.custom_group)

        val prefs = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
        playlistUniqueId = prefs.getString("SAVED_PLAYLIST_ID", "")
            ?: ""
        val savedUrl = prefs.getString("SAVED_PLAYLIST_URL", "")
            ?: ""

        // Falls back to the saved playlist URL's String.hashCode as a decimal string, which can be
        // negative (for example "-1843"), and to "default" when no URL is saved either.
        if (playlistUniqueId.isEmpty()) {
            playlistUniqueId = if (savedUrl.isNotEmpty()) {
                savedUrl.hashCode().toString()
            } else {
                "default"
            }
        }

        initViews()
        setupAdapters()
        setupListeners()
        loadGroupData()
        loadCategoriesFromDatabase()

        // Posting defers the focus request until after the first layout, so the category button
        // holds the initial D-pad focus.
        btnSelectCategory.post { btnSelectCategory.requestFocus() }
    }

    /**
     * Binds the layout's views to the lateinit fields and sets the header title, so groupName has
     * to be resolved before this runs.
     */
    private fun initViews() {
        btnBack = findViewById(R.id.btn_back_manage)
        tvHeaderTitle = findViewById(R.id.tv_header_title)
        tvHeaderCount = findViewById(R.id.tv_header_count)

        btnComplete = findViewById(R.id.btn_complete)
        btnSelectCategory = findViewById(R.id.btn_select_category)
        btnAddAllMovies = findViewById(R.id.btn_add_all_channels)
        tvAddAllMoviesText = findViewById(R.id.tv_add_all_channels_text)
        imgAddAllMoviesIcon = findViewById(R.id.img_add_all_channels_icon)
        btnRemoveAllMovies = findViewById(R.id.btn_remove_all_channels)
        tvRemoveAllMoviesText = findViewById(R.id.tv_remove_all_channels_text)
        imgRemoveAllMoviesIcon = findViewById(R.id.img_remove_all_channels_icon)
        rvCategoryMovies = findViewById(R.id.rv_category_channels)
        rvSelectedMovies = findViewById(R.id.rv_selected_channels)
        layoutEmptyState = findViewById(R.id.layout_empty_state)

        tvHeaderTitle.text = groupName
    }

    /**
     * Each button swaps its background on focus change for D-pad use. Back closes the screen
     * without saving, while Complete saves first.
     */
    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        // Resource 0 removes the background, so the back button shows one only while focused.
        btnBack.setOnFocusChangeListener { view, hasFocus ->
            view.setBackgroundResource(
                if (hasFocus) R.drawable
                    .live_bg_golden_rounded_focus else 0
            )
        }

        btnComplete.setOnClickListener { saveGroupAndFinish() }
        btnComplete.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundResource(
                if (hasFocus) R.drawable
                    .live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected
            )
        }

        btnSelectCategory.setOnClickListener { showCategorySelectionDialog() }
        // The text is set to white in both focus states, so only the background marks focus.
        btnSelectCategory.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundResource(
                if (hasFocus) R.drawable
                    .live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected
            )
            (v as TextView).setTextColor(Color.WHITE)
        }

        btnAddAllMovies.setOnClickListener { addAllCurrentMovies() }
        btnAddAllMovies.setOnFocusChangeListener { view, hasFocus ->
            view.setBackgroundResource(
                if (hasFocus) R.drawable
                    .live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected
            )
        }

        btnRemoveAllMovies.setOnClickListener { removeAllMovies() }
        btnRemoveAllMovies.setOnFocusChangeListener { view, hasFocus ->
            view.setBackgroundResource(
                if (hasFocus) R.drawable
                    .live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected
            )
        }
    }

    /**
     * Runs the query on the IO dispatcher and reads rows of type movie_category for this playlist;
     * the url column holds the category id and becomes the model's first argument.
     */
    private fun loadCategoriesFromDatabase() {
        lifecycleScope.launch(Dispatchers.IO) {
            val dbHelper = DatabaseHelper(this@ManageMovieGroupActivity)
            val db = dbHelper.getReadableDatabase(DatabaseHelper.DB_PASSWORD)
            val cursor =
                db.query("channels", null, "type = ? AND playlist_id = ?", arrayOf("movie_category", playlistUniqueId), null, null, null)
            val categories = mutableListOf<VodCategoryModel>()
            while (cursor.moveToNext()) {
                val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                val url = cursor.getString(cursor.getColumnIndexOrThrow("url"))
                // Rows for custom groups (url starting with "CUSTOM_") and for the fixed all,
                // favourites and add-group entries are skipped, so only real categories reach the
                // picker.
                if (!url.startsWith("CUSTOM_") && url != "ALL_MOVIES_ID" && url != "FAV_MOVIES_ID" && url != "ADD_GROUP_ID") {
                    categories.add(VodCategoryModel(url, name, 0))
                }
            }
            cursor.close()
            db.close()

            withContext(Dispatchers.Main) {
                // The query can finish after the user has left the screen, so views are no longer
                // touched once the activity is finishing or destroyed.
                if (isDestroyed || isFinishing) return@withContext
                allCategories.clear()
                allCategories.addAll(categories)

                // The first category is loaded automatically. With no categories the button shows
                // a message instead, and the left grid stays empty.
                if (allCategories.isNotEmpty()) {
                    loadMoviesForCategory(allCategories[0])
                } else {
                    btnSelectCategory.text = getString(R.string.no_categories_found)
                }
            }
        }
    }

    /**
     * Builds the category picker in code: a RecyclerView filling a dialog window that is 40% of
     * the screen width, full height and anchored to the start edge; on a 1920-pixel-wide screen
     * the window is 768 pixels wide.
     */
    private fun showCategorySelectionDialog() {
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val rv = RecyclerView(this)
        rv.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        rv.setBackgroundColor(Color.parseColor("#0F0A1F"))
        rv.setPadding(16, 16, 16, 16)
        dialog.setContentView(rv)

        val window = dialog.window
        val width = (resources.displayMetrics.widthPixels * 0.40).toInt()
        window?.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setGravity(Gravity.START)

        rv.layoutManager = LinearLayoutManager(this)
        // Picking a row dismisses the dialog before starting the load. The adapter gets
        // allCategories itself, not a copy.
        rv.adapter = CategorySelectionAdapter(this, allCategories) { category ->
            dialog.dismiss()
            loadMoviesForCategory(category)
        }

        dialog.show()
    }

    /**
     * Builds each row as a plain TextView in code; rows are focusable so the D-pad can move
     * through the list, and the click action comes from the dialog.
     */
    inner class CategorySelectionAdapter(
        private val context: Context, private val categories: List<VodCategoryModel>, private val onCategoryClick: (VodCategoryModel) -> Unit
    ) : RecyclerView.Adapter<CategorySelectionAdapter.ViewHolder>() {

        inner class ViewHolder(val tvName: TextView) : RecyclerView.ViewHolder(tvName)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val tv = TextView(context)
            tv.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(16, 8, 16, 8) }
            tv.setPadding(40, 40, 40, 40)
            tv.textSize = 16f
            tv.setTextColor(Color.WHITE)
            tv.isFocusable = true
            tv.isClickable = true
            tv.setBackgroundResource(R.drawable.live_bg_dialog_option_normal)
            return ViewHolder(tv)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val category = categories[position]
            // A null category name shows as empty text; otherwise the same fixed prefix as the
            // group name is removed.
            holder.tvName.text = category.category_name?.replace("\u2b50 ", "") ?: ""
            holder.tvName.setOnClickListener { onCategoryClick(category) }
            holder.tvName.setOnFocusChangeListener { view, hasFocus ->
                view.setBackgroundResource(
                    if (hasFocus) R.drawable
                        .live_bg_golden_rounded_focus else R.drawable.live_bg_dialog_option_normal
                )
            }
        }

        override fun getItemCount() = categories.size
    }

    /**
     * Records the requested id and updates the button text before fetching, then asks M3UParser
     * for the "get_vod_streams" list of this category from the saved playlist URL. The callback
     * moves to the main thread through lifecycleScope.
     */
    fun loadMoviesForCategory(category: VodCategoryModel) {
        currentSelectedCategoryId = category.category_id
        btnSelectCategory.text = category.category_name?.replace("\u2b50 ", "")

        val savedPrefs = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
        val m3uUrl =
            savedPrefs.getString("SAVED_PLAYLIST_URL", "") ?: return

        Toast.makeText(this, getString(R.string.toast_loading_movies), Toast.LENGTH_SHORT).show()

        M3UParser.fetchStreamsForCategory(this, m3uUrl, category.category_id, "get_vod_streams") { loadedStreams ->
            lifecycleScope.launch(Dispatchers.Main) {
                if (isDestroyed || isFinishing) return@launch
                // Drops stale results: if the user picks category A and then B before A's fetch
                // returns, A's streams arrive with a mismatched id and are ignored.
                if (currentSelectedCategoryId != category.category_id) return@launch

                // Cleared even when the fetch returns null or an empty list, so the grid empties
                // rather than keeping the previous category's movies.
                currentCategoryMovies.clear()

                if (!loadedStreams.isNullOrEmpty()) {
                    // Each stream's id is its URL's hashCode, so the same URL always yields the
                    // same id, and selection checks compare movies by that id.
                    val modelMovies = loadedStreams.map { item ->
                        VodStreamModel(
                            item.url.hashCode(),
                            item.name,
                            item.logo,
                            "video",
                            category.category_id,
                            item.url
                        )
                    }
                    currentCategoryMovies.addAll(modelMovies)
                }
                // The whole list was replaced, so the whole grid is rebound.
                selectableAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Reads the group as a JSON array of VodStreamModel from the file and key chosen by groupId. A
     * missing key reads as "[]", giving an empty list, and a null parse result adds nothing.
     */
    private fun loadGroupData() {
        val loadedMovies = mutableListOf<VodStreamModel>()

        if (groupId == "FAV_MOVIES_ID") {
            val prefs = getSharedPreferences("TVPLUSPRO_FAV_MOVIES_" + playlistUniqueId, MODE_PRIVATE)
            val json = prefs.getString("FAV_MOVIES", "[]")
            val type = object : TypeToken<List<VodStreamModel>>() {}.type
            Gson().fromJson<List<VodStreamModel>>(json, type)?.let { loadedMovies.addAll(it) }
        } else {
            val prefs = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_MOVIES_" + playlistUniqueId, MODE_PRIVATE)
            val json = prefs.getString("CHANNELS_$groupId", "[]")
            val type = object : TypeToken<List<VodStreamModel>>() {}.type
            Gson().fromJson<List<VodStreamModel>>(json, type)?.let { loadedMovies.addAll(it) }
        }

        // No adapter notify is made here; this runs in onCreate before the first layout pass, so
        // the grid reads the filled list when it first lays out.
        selectedMovies.clear()
        selectedMovies.addAll(loadedMovies)
        updateUIState()
    }

    /**
     * Both adapters receive the activity's lists by reference. Three columns match the step of 3
     * used by the D-pad handlers, and disabling the item animator makes toggled cells redraw in
     * place.
     */
    private fun setupAdapters() {
        selectableAdapter = SelectableMovieAdapter(this, currentCategoryMovies, selectedMovies) { movie, position ->
            toggleMovieSelection(movie, position)
        }
        rvCategoryMovies.layoutManager = GridLayoutManager(this, 3)

        rvCategoryMovies.adapter = selectableAdapter
        rvCategoryMovies.itemAnimator = null
        // Lets a cell inside the grid take focus before the RecyclerView itself does.
        rvCategoryMovies.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        selectedAdapter = SelectedMovieAdapter(this, selectedMovies) { movie ->
            toggleMovieSelectionFromSelected(movie)
        }
        rvSelectedMovies.layoutManager = GridLayoutManager(this, 3)
        rvSelectedMovies.adapter = selectedAdapter
        rvSelectedMovies.itemAnimator = null
        rvSelectedMovies.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    /**
     * Left grid of the current category's movies. Each bind scans selectedList by stream_id, so
     * movies already in the group are drawn red with a faded poster, and the rest are drawn white
     * with a gold number.
     */
    inner class SelectableMovieAdapter(
        private val context: Context,
        private val movies: List<VodStreamModel>,
        private val selectedList: List<VodStreamModel>,
        private val onMovieClick: (VodStreamModel, Int) -> Unit
    ) : RecyclerView.Adapter<SelectableMovieAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName: TextView = itemView.findViewById(R.id.tv_channel_name)
            val imgPoster: ImageView = itemView.findViewById(R.id.img_channel_logo)
            val tvRating: TextView? = itemView.findViewById(R.id.tv_movie_rating)
            val tvYear: TextView? = itemView.findViewById(R.id.tv_movie_year)
            val tvNumber: TextView? = itemView.findViewById(R.id.tv_channel_number)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.movies_item_movie, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val movie = movies[position]

            holder.tvName.text = movie.name ?: ""
            // The number shown is the one-based position in the category.
            holder.tvNumber?.text = (position + 1).toString()

            holder.tvRating?.visibility = View.GONE
            holder.tvYear?.visibility = View.GONE
            holder.tvNumber?.visibility = View.VISIBLE

            // Matching by stream_id rather than by object lets movies restored from JSON, which
            // are separate objects, still mark freshly fetched ones.
            val isAlreadyAdded = selectedList.any { it.stream_id == movie.stream_id }

            if (isAlreadyAdded) {
                holder.tvName.setTextColor(Color.RED)
                holder.tvNumber?.setTextColor(Color.RED)
                holder.imgPoster.alpha = 0.4f
            } else {
                holder.tvName.setTextColor(Color.WHITE)
                holder.tvNumber?.setTextColor(Color.parseColor("#FFD700"))
                holder.imgPoster.alpha = 1.0f
            }

            val rawUrl =
                movie.stream_icon
            if (rawUrl != null && rawUrl.isNotEmpty()) {
                val cleanedUrl = rawUrl.trim().replace(" ", "%20")
                val finalUrl = if (cleanedUrl.startsWith("//")) "http:$cleanedUrl" else cleanedUrl
                val headersBuilder = LazyHeaders.Builder()
                headersBuilder.addHeader(
                    "User-Agent",
                    "TVPlusPro"
                )
                // Poster requests carry a fixed User-Agent header; a failed load shows the default
                // icon.
                val glideUrl = GlideUrl(finalUrl, headersBuilder.build())
                val requestOptions = RequestOptions()
                    .transform(CenterCrop())
                Glide.with(context).load(glideUrl).apply(requestOptions)
                    .placeholder(R.drawable.a_ic_tv).error(R.drawable.a_ic_tv).into(holder.imgPoster)
            } else {
                // Clearing cancels any pending load on a recycled holder, so an earlier poster
                // can't land on this cell after the default icon is set.
                Glide.with(context).clear(holder.imgPoster)
                holder.imgPoster.setImageResource(R.drawable.a_ic_tv)
                holder.imgPoster.scaleType = ImageView.ScaleType.CENTER_CROP
            }

            holder.itemView.apply {
                setOnClickListener {
                    // The position is read when the click happens, not the one captured at bind
                    // time, so it stays correct after other items change.
                    onMovieClick(movie, holder.bindingAdapterPosition)
                }
                // D-pad up/down moves focus by one grid row (3 columns)
                setOnKeyListener { view, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        // Example with 8 movies: Down on position 4 targets 7, scrolls there, then
                        // requests focus after a post so the target cell is laid out. Down on
                        // position 6 targets 9, which does not exist, so false is returned and the
                        // default focus search handles the key.
                        val pos = holder.bindingAdapterPosition
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            val targetPos = pos + 3
                            if (targetPos < movies.size) {
                                (view.parent as? RecyclerView)?.scrollToPosition(targetPos)
                                (view.parent as? RecyclerView)?.post {
                                    val nextView = (view.parent as? RecyclerView)?.layoutManager?.findViewByPosition(pos + 3)
                                    nextView?.requestFocus()
                                }
                                true
                            } else false
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            val targetPos = pos - 3
                            if (targetPos >= 0) {
                                (view.parent as? RecyclerView)?.scrollToPosition(targetPos)
                                (view.parent as? RecyclerView)?.post {
                                    val prevView = (view.parent as? RecyclerView)?.layoutManager?.findViewByPosition(pos - 3)
                                    prevView?.requestFocus()
                                }
                                true
                            } else false
                        } else false
                    } else false
                }
                // Focused cells get the highlighted background; unfocused ones return to the
                // normal item background.
                setOnFocusChangeListener { v, hasFocus ->
                    v.setBackgroundResource(
                        if (hasFocus) R.drawable
                            .live_bg_item_focused else R.drawable.live_bg_item_selected
                    )
                }
            }
        }

        override fun getItemCount() = movies.size
    }

    /**
     * Right grid of the chosen movies, every cell drawn red at full opacity. Clicking a cell
     * removes that movie; D-pad and focus handling match the left grid.
     */
    inner class SelectedMovieAdapter(
        private val context: Context,
        private val movies: List<VodStreamModel>,
        private val onMovieClick: (VodStreamModel) -> Unit
    ) : RecyclerView.Adapter<SelectedMovieAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName: TextView = itemView.findViewById(R.id.tv_channel_name)
            val imgPoster: ImageView = itemView.findViewById(R.id.img_channel_logo)
            val tvNumber: TextView? = itemView.findViewById(R.id.tv_channel_number)
            val tvRating: TextView? = itemView.findViewById(R.id.tv_movie_rating)
            val tvYear: TextView? = itemView.findViewById(R.id.tv_movie_year)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.movies_item_movie, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val movie = movies[position]

            holder.tvName.text = movie.name ?: ""
            // Numbering follows the order in selectedMovies, which is also the order saved as
            // orderIndex.
            holder.tvNumber?.text = (position + 1).toString()

            holder.tvRating?.visibility = View.GONE
            holder.tvYear?.visibility = View.GONE
            holder.tvNumber?.visibility = View.VISIBLE

            val selectedColor = Color.RED
            holder.tvName.setTextColor(selectedColor)
            holder.tvNumber?.setTextColor(selectedColor)
            holder.imgPoster.alpha = 1.0f

            val rawUrl =
                movie.stream_icon
            if (rawUrl != null && rawUrl.isNotEmpty()) {
                val cleanedUrl = rawUrl.trim().replace(" ", "%20")
                val finalUrl = if (cleanedUrl.startsWith("//")) "http:$cleanedUrl" else cleanedUrl
                val headersBuilder = LazyHeaders.Builder()
                headersBuilder.addHeader(
                    "User-Agent",
                    "TVPlusPro"
                )
                val glideUrl = GlideUrl(finalUrl, headersBuilder.build())
                val requestOptions = RequestOptions()
                    .transform(CenterCrop())
                Glide.with(context).load(glideUrl).apply(requestOptions)
                    .placeholder(R.drawable.a_ic_tv).error(R.drawable.a_ic_tv).into(holder.imgPoster)
            } else {
                Glide.with(context).clear(holder.imgPoster)
                holder.imgPoster.setImageResource(R.drawable.a_ic_tv)
                holder.imgPoster.scaleType = ImageView.ScaleType.CENTER_CROP
            }

            holder.itemView.apply {
                setOnClickListener {
                    // Passes the bound movie, not a position; the handler finds its current index
                    // by stream_id.
                    onMovieClick(movie)
                }
                // D-pad up/down moves focus by one grid row (3 columns)
                setOnKeyListener { view, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        // Same row stepping as the left grid: moves up or down by 3 within the
                        // selected list and passes the key on at the first or last row.
                        val pos = holder.bindingAdapterPosition
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            val targetPos = pos + 3
                            if (targetPos < movies.size) {
                                (view.parent as? RecyclerView)?.scrollToPosition(targetPos)
                                (view.parent as? RecyclerView)?.post {
                                    val nextView = (view.parent as? RecyclerView)?.layoutManager?.findViewByPosition(pos + 3)
                                    nextView?.requestFocus()
                                }
                                true
                            } else false
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            val targetPos = pos - 3
                            if (targetPos >= 0) {
                                (view.parent as? RecyclerView)?.scrollToPosition(targetPos)
                                (view.parent as? RecyclerView)?.post {
                                    val prevView = (view.parent as? RecyclerView)?.layoutManager?.findViewByPosition(pos - 3)
                                    prevView?.requestFocus()
                                }
                                true
                            } else false
                        } else false
                    } else false
                }
                setOnFocusChangeListener { v, hasFocus ->
                    v.setBackgroundResource(
                        if (hasFocus) R.drawable
                            .live_bg_item_focused else R.drawable.live_bg_item_selected
                    )
                }
            }
        }

        override fun getItemCount() = movies.size
    }

    /**
     * Removes the movie if its stream_id is already selected, otherwise appends it. The left cell
     * at the given position is then rebound to change its colour, and the count and empty state
     * are refreshed.
     */
    private fun toggleMovieSelection(movie: VodStreamModel, position: Int) {
        val index = selectedMovies.indexOfFirst { it.stream_id == movie.stream_id }

        if (index != -1) {
            selectedMovies.removeAt(index)
            selectedAdapter.notifyItemRemoved(index)
            // Rebinds the cells after the removed one so their numbers shift: removing index 2 of
            // 6 leaves 5 and rebinds positions 2 to 4, which now show 3 to 5.
            selectedAdapter.notifyItemRangeChanged(index, selectedMovies.size - index)
        } else {
            selectedMovies.add(movie)
            selectedAdapter.notifyItemInserted(selectedMovies.size - 1)
            // New movies go at the end, so the right grid scrolls to show the last cell.
            rvSelectedMovies.scrollToPosition(selectedMovies.size - 1)
        }

        selectableAdapter.notifyItemChanged(position)
        updateUIState()
    }

    /**
     * Removes a movie from the right grid only; nothing changes if its stream_id is no longer
     * selected.
     */
    private fun toggleMovieSelectionFromSelected(movie: VodStreamModel) {
        val index = selectedMovies.indexOfFirst { it.stream_id == movie.stream_id }
        if (index != -1) {
            selectedMovies.removeAt(index)
            selectedAdapter.notifyItemRemoved(index)
            selectedAdapter.notifyItemRangeChanged(index, selectedMovies.size - index)

            // The movie may belong to another category than the one shown, in which case no left
            // cell needs a rebind.
            val originalPos = currentCategoryMovies.indexOfFirst { it.stream_id == movie.stream_id }
            if (originalPos != -1) {
                selectableAdapter.notifyItemChanged(originalPos)
            }

            updateUIState()
        }
    }

    /**
     * Returns early on an empty selection, so no toast appears. Both grids are rebound so the left
     * grid drops its red marks.
     */
    private fun removeAllMovies() {
        if (selectedMovies.isEmpty()) return
        selectedMovies.clear()
        selectedAdapter.notifyDataSetChanged()
        selectableAdapter.notifyDataSetChanged()
        updateUIState()
        Toast.makeText(this, getString(R.string.all_channels_removed), Toast.LENGTH_SHORT).show()
    }

    /**
     * Appends each movie of the current category whose stream_id is not yet selected. With 10
     * movies of which 4 are already in the group, 6 are added and the toast reports 6; when none
     * are added nothing is refreshed and no toast shows.
     */
    private fun addAllCurrentMovies() {
        if (currentCategoryMovies.isEmpty()) return
        var addedCount = 0

        for (movie in currentCategoryMovies) {
            if (selectedMovies.none { it.stream_id == movie.stream_id }) {
                selectedMovies.add(movie)
                addedCount++
            }
        }

        if (addedCount > 0) {
            selectedAdapter.notifyDataSetChanged()
            selectableAdapter.notifyDataSetChanged()
            updateUIState()
            rvSelectedMovies.scrollToPosition(selectedMovies.size - 1)
            Toast.makeText(this, getString(R.string.added_channels_count, addedCount), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows the selected count in the header and swaps the right grid for the empty-state layout
     * when nothing is selected.
     */
    private fun updateUIState() {
        tvHeaderCount.text = selectedMovies.size.toString()

        if (selectedMovies.isEmpty()) {
            layoutEmptyState.visibility = View.VISIBLE
            rvSelectedMovies.visibility = View.GONE
        } else {
            layoutEmptyState.visibility = View.GONE
            rvSelectedMovies.visibility = View.VISIBLE
        }
    }

    /**
     * Rewrites orderIndex on the selected objects as their one-based position, so the saved JSON
     * carries the current order.
     */
    private fun saveGroupAndFinish() {
        selectedMovies.forEachIndexed { index, movie ->
            movie.orderIndex = index + 1
        }

        // Favourites are stored as the full list, a separate JSON list of stream ids under a fixed
        // order key, and a count. Custom groups store the list and a count keyed by the group id.
        if (groupId == "FAV_MOVIES_ID") {
            val prefs = getSharedPreferences("TVPLUSPRO_FAV_MOVIES_" + playlistUniqueId, MODE_PRIVATE)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so finishing right after it does not lose the change within this
            // process.
            prefs.edit().putString("FAV_MOVIES", Gson().toJson(selectedMovies)).apply()

            val orderPrefs = getSharedPreferences("TVPLUSPRO_ORDERS_" + playlistUniqueId, MODE_PRIVATE)
            val idOrderList =
                selectedMovies.map { it.stream_id }
            orderPrefs.edit().putString("ORDER_MOVIES_FAV_MOVIES_ID", Gson().toJson(idOrderList)).apply()

            val countPrefs = getSharedPreferences("TVPLUSPRO_COUNTS_MOVIES_" + playlistUniqueId, MODE_PRIVATE)
            countPrefs.edit().putInt("FAV_MOVIES_ID", selectedMovies.size).apply()
        } else {
            val prefs = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_MOVIES_" + playlistUniqueId, MODE_PRIVATE)
            prefs.edit().putString("CHANNELS_$groupId", Gson().toJson(selectedMovies)).apply()

            val countPrefs = getSharedPreferences("TVPLUSPRO_COUNTS_MOVIES_" + playlistUniqueId, MODE_PRIVATE)
            countPrefs.edit().putInt("COUNT_$groupId", selectedMovies.size).apply()
        }

        Toast.makeText(this, getString(R.string.saved_successfully), Toast.LENGTH_SHORT).show()
        finish()
    }
}
