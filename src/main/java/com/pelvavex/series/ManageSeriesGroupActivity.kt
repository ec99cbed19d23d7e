/*
 * Lets the user edit which series belong to one group of the current playlist, either the
 * favourites group or a custom group picked by GROUP_ID, and saves the result to SharedPreferences
 * as JSON. onCreate works out a playlist id, loads the saved members into selectedSeries, then
 * reads categories from the local database on an IO coroutine and fetches the first category's
 * series through M3UParser. Two three-column grids share the activity's lists by reference: the
 * category grid reads currentCategorySeries and selectedSeries, and the selected grid reads
 * selectedSeries. Every toggle edits selectedSeries in place and then notifies both adapters.
 * Nothing is written until the complete button calls saveGroupAndFinish.
 */
package com.pelvavex.series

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
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelvavex.R
import com.pelvavex.settings.BaseActivity
import com.pelvavex.settings.DatabaseHelper
import com.pelvavex.settings.M3UParser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Series are matched by series_id throughout, not by object equality, so an item fetched again
 * from the server still counts as selected when a saved copy with the same id is in the group.
 */
class ManageSeriesGroupActivity : BaseActivity() {

    private lateinit var btnBack: LinearLayout
    private lateinit var tvHeaderTitle: TextView
    private lateinit var tvHeaderCount: TextView
    private lateinit var btnComplete: LinearLayout
    lateinit var btnSelectCategory: TextView
    private lateinit var btnAddAllSeries: LinearLayout
    private lateinit var tvAddAllSeriesText: TextView
    private lateinit var imgAddAllSeriesIcon: ImageView
    private lateinit var btnRemoveAllSeries: LinearLayout
    private lateinit var tvRemoveAllSeriesText: TextView
    private lateinit var imgRemoveAllSeriesIcon: ImageView
    private lateinit var rvCategorySeries: RecyclerView
    private lateinit var rvSelectedSeries: RecyclerView
    private lateinit var layoutEmptyState: LinearLayout

    /**
     * Stays empty when the intent has no GROUP_ID; saving then writes under the keys CHANNELS_ and
     * COUNT_ with nothing after them.
     */
    private var groupId: String = ""
    private var groupName: String = ""
    /**
     * Becomes part of every SharedPreferences file name and the database filter, so each playlist
     * keeps its own groups, favourites, orders and counts.
     */
    private var playlistUniqueId: String = "default"

    /**
     * The group being edited, in display order. Its list position becomes orderIndex when saving,
     * and both grids show position + 1 as the item number.
     */
    private val selectedSeries = mutableListOf<SeriesItem>()
    /**
     * Holds only the series of the category on screen. It is replaced whenever a fetch for the
     * current category returns.
     */
    val currentCategorySeries = mutableListOf<SeriesItem>()
    val allCategories = mutableListOf<SeriesCategory>()
    /**
     * Records the category whose fetch is expected. Fetch callbacks compare against it and drop
     * results for any other category.
     */
    var currentSelectedCategoryId: String = ""

    lateinit var selectableAdapter: SelectableSeriesAdapter
    private lateinit var selectedAdapter: SelectedSeriesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_group)
        supportActionBar?.hide()

        groupId = intent.getStringExtra("GROUP_ID") ?: ""
        // A leading "⭐ " is stripped so the header shows the bare group name.
        groupName = intent.getStringExtra("GROUP_NAME")?.replace("⭐ ", "") ?: getString(R.string.custom_group)

        val prefs = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
        playlistUniqueId = prefs.getString("SAVED_PLAYLIST_ID", "") ?: ""
        val playlistUrl = prefs.getString("SAVED_PLAYLIST_URL", "") ?: ""

        // Falls back to the String hash of the playlist URL, written as a decimal string that can
        // be negative, or "default" when no URL is saved either.
        if (playlistUniqueId.isEmpty()) {
            playlistUniqueId = if (playlistUrl.isNotEmpty()) playlistUrl.hashCode().toString() else "default"
        }

        // The order matters: the views must exist before the adapters are attached, and the
        // adapters must exist before loading data, because the load steps call updateUIState and
        // notify the adapters.
        initViews()
        setupAdapters()
        setupListeners()

        // This runs synchronously and fills selectedSeries before the first layout pass. The
        // selected grid already holds the same list reference, so it shows the items without a
        // notify call.
        loadGroupData()
        loadCategoriesFromDatabase()

        // Posting delays the focus request until the view is attached and laid out, so the
        // category button starts with D-pad focus.
        btnSelectCategory.post { btnSelectCategory.requestFocus() }
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back_manage)
        tvHeaderTitle = findViewById(R.id.tv_header_title)
        tvHeaderCount = findViewById(R.id.tv_header_count)
        btnComplete = findViewById(R.id.btn_complete)
        btnSelectCategory = findViewById(R.id.btn_select_category)
        btnAddAllSeries = findViewById(R.id.btn_add_all_channels)
        tvAddAllSeriesText = findViewById(R.id.tv_add_all_channels_text)
        imgAddAllSeriesIcon = findViewById(R.id.img_add_all_channels_icon)
        btnRemoveAllSeries = findViewById(R.id.btn_remove_all_channels)
        tvRemoveAllSeriesText = findViewById(R.id.tv_remove_all_channels_text)
        imgRemoveAllSeriesIcon = findViewById(R.id.img_remove_all_channels_icon)
        rvCategorySeries = findViewById(R.id.rv_category_channels)
        rvSelectedSeries = findViewById(R.id.rv_selected_channels)
        layoutEmptyState = findViewById(R.id.layout_empty_state)

        tvHeaderTitle.text = groupName
    }

    private fun setupAdapters() {
        selectableAdapter = SelectableSeriesAdapter(this, currentCategorySeries, selectedSeries) { series, pos ->
            toggleSeriesSelection(series, pos)
        }
        rvCategorySeries.apply {
            // The span count of 3 must match the ±3 row step in the adapters' D-pad handlers, or
            // up and down would land on the wrong column.
            layoutManager = GridLayoutManager(this@ManageSeriesGroupActivity, 3)
            adapter = selectableAdapter
            // With no item animator, the many notifyItemChanged and range calls rebind cells in
            // place without cross-fades.
            itemAnimator = null
            // Focus goes to a grid cell first, and to the RecyclerView itself only when no child
            // can take it.
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }

        selectedAdapter = SelectedSeriesAdapter(this, selectedSeries) { series ->
            toggleSeriesSelectionFromSelected(series)
        }
        rvSelectedSeries.apply {
            layoutManager = GridLayoutManager(this@ManageSeriesGroupActivity, 3)
            adapter = selectedAdapter
            itemAnimator = null
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        // Unlike the other buttons, the back button has no background at all when it is not
        // focused.
        btnBack.setOnFocusChangeListener { v, hasFocus -> v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else 0) }

        btnComplete.setOnClickListener { saveGroupAndFinish() }
        btnComplete.setOnFocusChangeListener { v, hasFocus -> v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected) }

        btnSelectCategory.setOnClickListener { showCategorySelectionDialog() }
        btnSelectCategory.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected)
            (v as TextView).setTextColor(Color.WHITE)
        }

        btnAddAllSeries.setOnClickListener { addAllCurrentSeries() }
        btnAddAllSeries.setOnFocusChangeListener { v, hasFocus -> v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected) }

        btnRemoveAllSeries.setOnClickListener { removeAllSeries() }
        btnRemoveAllSeries.setOnFocusChangeListener { v, hasFocus -> v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected) }
    }

    private fun loadCategoriesFromDatabase() {
        // The query and cursor walk run on the IO dispatcher. The lists are only touched back on
        // Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val dbHelper = DatabaseHelper(this@ManageSeriesGroupActivity)
            val db = dbHelper.getReadableDatabase(DatabaseHelper.DB_PASSWORD)
            // Categories are stored as rows of the channels table with type "series_category". The
            // name column holds the display name and the url column holds the category id passed
            // to the fetch.
            val cursor = db.query(
                "channels", null,
                "type = ? AND playlist_id = ?",
                arrayOf("series_category", playlistUniqueId), null, null, null
            )

            val fetchedCategories = mutableListOf<SeriesCategory>()
            while (cursor.moveToNext()) {
                val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                val categoryId = cursor.getString(cursor.getColumnIndexOrThrow("url"))

                // Ids starting with CUSTOM_ and the three fixed ids for all, favourites and
                // add-group are skipped. Only categories that can be fetched from the playlist
                // appear in the picker.
                if (!categoryId.startsWith("CUSTOM_") && categoryId != "ALL_SERIES_ID" && categoryId != "FAV_SERIES_ID" && categoryId != "ADD_GROUP_ID") {
                    // Only the id and name are known here, so the three numeric fields are filled
                    // with zeros.
                    fetchedCategories.add(SeriesCategory(categoryId, name, 0, 0, 0))
                }
            }
            cursor.close()
            db.close()

            withContext(Dispatchers.Main) {
                // Skip the update once the activity is going away
                if (!isDestroyed && !isFinishing) {
                    allCategories.clear()
                    allCategories.addAll(fetchedCategories)

                    // The first category is loaded automatically. When none are left after
                    // filtering, the button shows a notice and both grids stay as they were.
                    if (allCategories.isNotEmpty()) {
                        loadSeriesForCategory(allCategories[0])
                    } else {
                        btnSelectCategory.text = getString(R.string.no_categories_found)
                    }
                }
            }
        }
    }

    private fun loadGroupData() {
        val tempList = mutableListOf<SeriesItem>()
        // GROUP_ID equal to FAV_SERIES_ID selects the favourites store. Any other value is a
        // custom group stored under CHANNELS_<groupId>. saveGroupAndFinish writes to the same
        // files and keys.
        val isFav = groupId == "FAV_SERIES_ID"

        if (isFav) {
            val prefs = getSharedPreferences("TVPLUSPRO_FAV_SERIES_${playlistUniqueId}", Context.MODE_PRIVATE)
            val json = prefs.getString("FAV_SERIES", "[]")
            val type = object : TypeToken<List<SeriesItem>>() {}.type
            // A missing key yields the "[]" default and so an empty list. A stored "null" makes
            // Gson return null, which the check below skips.
            val list = Gson().fromJson<List<SeriesItem>>(json, type)
            if (list != null) tempList.addAll(list)
        } else {
            val prefs = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_SERIES_${playlistUniqueId}", Context.MODE_PRIVATE)
            val json = prefs.getString("CHANNELS_$groupId", "[]")
            val type = object : TypeToken<List<SeriesItem>>() {}.type
            val list = Gson().fromJson<List<SeriesItem>>(json, type)
            if (list != null) tempList.addAll(list)
        }

        // The list object is cleared and refilled rather than replaced, because both adapters keep
        // a reference to this exact instance.
        selectedSeries.clear()
        selectedSeries.addAll(tempList)
        updateUIState()
    }

    fun loadSeriesForCategory(category: SeriesCategory) {
        // This is set before the fetch starts. If the user picks category A and then B before A
        // answers, A's callback sees a different id and is ignored.
        currentSelectedCategoryId = category.category_id
        btnSelectCategory.text = category.category_name.replace("⭐ ", "")

        val prefs = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
        val playlistUrl = prefs.getString("SAVED_PLAYLIST_URL", "") ?: return

        Toast.makeText(this, getString(R.string.toast_loading_series), Toast.LENGTH_SHORT).show()

        // The callback's work is launched on Main through lifecycleScope, so list and adapter
        // updates happen on the UI thread and are cancelled along with the activity's lifecycle.
        M3UParser.fetchStreamsForCategory(this, playlistUrl, category.category_id, "get_series") { streams ->
            lifecycleScope.launch(Dispatchers.Main) {
                // Ignore results for a category that is no longer selected
                if (!isDestroyed && !isFinishing && currentSelectedCategoryId == category.category_id) {
                    // The grid is cleared even when the fetch returns null or nothing, so a failed
                    // or empty category shows an empty grid rather than the previous category's
                    // items.
                    currentCategorySeries.clear()
                    if (streams != null && streams.isNotEmpty()) {
                        val seriesList = streams.map {
                            // The url field carries the series id. A url of "1234" gives id 1234,
                            // while a non-numeric url falls back to its String hash. Selection and
                            // de-duplication compare on this id.
                            val idInt = it.url.toIntOrNull() ?: it.url.hashCode()
                            SeriesItem(0, it.name, idInt, it.logo, category.category_id, "N/A", it.url)
                        }
                        currentCategorySeries.addAll(seriesList)
                    }
                    // A full refresh is needed because the whole backing list was replaced.
                    selectableAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * position is the tapped cell's index in the category grid. It is only used to redraw that
     * cell's selected look.
     */
    private fun toggleSeriesSelection(series: SeriesItem, position: Int) {
        val existingIndex = selectedSeries.indexOfFirst { it.series_id == series.series_id }
        if (existingIndex != -1) {
            selectedSeries.removeAt(existingIndex)
            // After a removal, every later cell moves up one and its shown number drops by one.
            // For example, removing index 1 of 5 rebinds indexes 1 to 3, which then read 2 to 4.
            selectedAdapter.notifyItemRemoved(existingIndex)
            selectedAdapter.notifyItemRangeChanged(existingIndex, selectedSeries.size - existingIndex)
        } else {
            // New picks are appended, so a group's order is the order in which the user added
            // them. The grid scrolls to the new last item.
            selectedSeries.add(series)
            selectedAdapter.notifyItemInserted(selectedSeries.size - 1)
            rvSelectedSeries.scrollToPosition(selectedSeries.size - 1)
        }
        selectableAdapter.notifyItemChanged(position)
        updateUIState()
    }

    /**
     * This is reached by clicking a cell in the selected grid, which always removes the item.
     * Nothing happens if the id is no longer present.
     */
    private fun toggleSeriesSelectionFromSelected(series: SeriesItem) {
        val index = selectedSeries.indexOfFirst { it.series_id == series.series_id }
        if (index != -1) {
            selectedSeries.removeAt(index)
            selectedAdapter.notifyItemRemoved(index)
            selectedAdapter.notifyItemRangeChanged(index, selectedSeries.size - index)

            // The series may belong to a category that is not on screen. Only when it is in the
            // current grid does that cell get redrawn to its unselected look.
            val activeIndex = currentCategorySeries.indexOfFirst { it.series_id == series.series_id }
            if (activeIndex != -1) selectableAdapter.notifyItemChanged(activeIndex)
            updateUIState()
        }
    }

    /**
     * Series already in the group are skipped by id, so running this twice on one category adds
     * nothing the second time and shows no toast.
     */
    private fun addAllCurrentSeries() {
        if (currentCategorySeries.isEmpty()) return
        var addedNew = 0
        for (series in currentCategorySeries) {
            val isAlreadySelected = selectedSeries.any { it.series_id == series.series_id }
            if (!isAlreadySelected) {
                selectedSeries.add(series)
                addedNew++
            }
        }
        if (addedNew > 0) {
            // Both grids get a full refresh, because new members change the colour of many
            // category cells at once.
            selectedAdapter.notifyDataSetChanged()
            selectableAdapter.notifyDataSetChanged()
            updateUIState()
            rvSelectedSeries.scrollToPosition(selectedSeries.size - 1)
            Toast.makeText(this, getString(R.string.added_channels_count, addedNew), Toast.LENGTH_SHORT).show()
        }
    }

    private fun removeAllSeries() {
        // An empty group makes this a no-op, so the "all removed" toast only appears when
        // something was actually removed.
        if (selectedSeries.isEmpty()) return
        selectedSeries.clear()
        selectedAdapter.notifyDataSetChanged()
        selectableAdapter.notifyDataSetChanged()
        updateUIState()
        Toast.makeText(this, getString(R.string.all_channels_removed), Toast.LENGTH_SHORT).show()
    }

    private fun updateUIState() {
        // Shows the member count and swaps the selected grid for the empty-state layout when there
        // are no members.
        tvHeaderCount.text = "${selectedSeries.size}"
        layoutEmptyState.visibility = if (selectedSeries.isEmpty()) View.VISIBLE else View.GONE
        rvSelectedSeries.visibility = if (selectedSeries.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun saveGroupAndFinish() {
        // orderIndex is 1-based and follows list position. For members [A, B, C], A gets 1, B gets
        // 2 and C gets 3, overwriting any saved values.
        selectedSeries.forEachIndexed { index, item -> item.orderIndex = index + 1 }
        val isFav = groupId == "FAV_SERIES_ID"

        if (isFav) {
            val favPrefs = getSharedPreferences("TVPLUSPRO_FAV_SERIES_${playlistUniqueId}", Context.MODE_PRIVATE)
            // Favourites are stored as full JSON items. A separate list of just the series ids, in
            // the same order, is stored under ORDER_SERIES_FAV_SERIES_ID, and the member count is
            // stored under FAV_SERIES_ID.
            favPrefs.edit().putString("FAV_SERIES", Gson().toJson(selectedSeries)).apply()

            val orderPrefs = getSharedPreferences("TVPLUSPRO_ORDERS_${playlistUniqueId}", Context.MODE_PRIVATE)
            val orderList = selectedSeries.map { it.series_id }
            orderPrefs.edit().putString("ORDER_SERIES_FAV_SERIES_ID", Gson().toJson(orderList)).apply()

            val countPrefs = getSharedPreferences("TVPLUSPRO_COUNTS_SERIES_${playlistUniqueId}", Context.MODE_PRIVATE)
            countPrefs.edit().putInt("FAV_SERIES_ID", selectedSeries.size).apply()
        } else {
            val groupPrefs = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_SERIES_${playlistUniqueId}", Context.MODE_PRIVATE)
            // A custom group stores its members as JSON under CHANNELS_<groupId> and its count
            // under COUNT_<groupId>, in the shared counts file for series.
            groupPrefs.edit().putString("CHANNELS_$groupId", Gson().toJson(selectedSeries)).apply()

            val countPrefs = getSharedPreferences("TVPLUSPRO_COUNTS_SERIES_${playlistUniqueId}", Context.MODE_PRIVATE)
            countPrefs.edit().putInt("COUNT_$groupId", selectedSeries.size).apply()
        }

        Toast.makeText(this, getString(R.string.saved_successfully), Toast.LENGTH_SHORT).show()
        // apply() writes in the background, so the activity can finish at once. The values are
        // already visible in memory to any later read of these preferences.
        finish()
    }

    /**
     * Opens a full-height list of categories pinned to the screen's left edge. Picking one closes
     * the dialog and fetches that category.
     */
    private fun showCategorySelectionDialog() {
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val rv = RecyclerView(this)
        rv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        rv.setBackgroundColor(Color.parseColor("#0F0A1F"))
        rv.setPadding(16, 16, 16, 16)
        dialog.setContentView(rv)

        val metrics = resources.displayMetrics
        // The dialog takes 40% of the screen width. On a display 1920 px wide it is 768 px wide.
        val width = (metrics.widthPixels * 0.40).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.window?.setGravity(Gravity.START)

        rv.layoutManager = LinearLayoutManager(this)
        // The adapter reads allCategories directly, so the list is empty if the database load has
        // not finished or found nothing.
        rv.adapter = CategorySelectionAdapter(this, allCategories) { category ->
            dialog.dismiss()
            loadSeriesForCategory(category)
        }
        dialog.show()
    }

    // ===============================================================================================
    // CATEGORY SELECTION ADAPTER
    // ===============================================================================================
    inner class CategorySelectionAdapter(
        private val context: Context,
        private val categories: List<SeriesCategory>,
        private val onCategoryClick: (SeriesCategory) -> Unit
    ) : RecyclerView.Adapter<CategorySelectionAdapter.ViewHolder>() {

        /**
         * Each row is a single TextView, which is both the item view and the click target.
         */
        inner class ViewHolder(val tvName: TextView) : RecyclerView.ViewHolder(tvName)

        /**
         * Rows are built in code. They are focusable so the D-pad can move between categories, and
         * the focus listener set in onBindViewHolder swaps the background.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val tv = TextView(context)
            val params = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(16, 8, 16, 8)
            tv.layoutParams = params
            tv.setPadding(40, 40, 40, 40)
            tv.textSize = 16f
            tv.setTextColor(Color.WHITE)
            tv.isFocusable = true
            tv.isClickable = true
            tv.setBackgroundResource(R.drawable.live_bg_dialog_option_normal)
            return ViewHolder(tv)
        }

        override fun getItemCount() = categories.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val category = categories[position]
            holder.tvName.text = category.category_name.replace("⭐ ", "")
            // Listeners are set again on every bind so a recycled row always refers to the
            // category at its current position.
            holder.tvName.setOnClickListener { onCategoryClick(category) }

            holder.tvName.setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else R.drawable.live_bg_dialog_option_normal)
            }
        }
    }

    // ===============================================================================================
    // SELECTABLE SERIES ADAPTER (numbers shown, rating hidden)
    // ===============================================================================================
    inner class SelectableSeriesAdapter(
        private val context: Context,
        private val seriesList: List<SeriesItem>,
        private val selectedList: List<SeriesItem>,
        private val onSeriesClick: (SeriesItem, Int) -> Unit
    ) : RecyclerView.Adapter<SelectableSeriesAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName: TextView = itemView.findViewById(R.id.tv_channel_name)
            val imgPoster: ImageView = itemView.findViewById(R.id.img_channel_logo)
            /**
             * These two views are nullable because findViewById returns null when the inflated
             * layout lacks them, and every use below is guarded with ?.
             */
            val tvRating: TextView? = itemView.findViewById(R.id.tv_movie_rating)
            val tvNumber: TextView? = itemView.findViewById(R.id.tv_channel_number)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.movies_item_movie, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = seriesList.size

        /**
         * Cells are numbered by position in the current category. A cell is drawn as selected when
         * its series_id appears anywhere in the group, not only among items added from this
         * category.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = seriesList[position]

            holder.tvName.text = item.name
            holder.tvNumber?.text = "${position + 1}"
            holder.tvRating?.visibility = View.GONE
            holder.tvNumber?.visibility = View.VISIBLE

            // This check scans the whole group on each bind, so bind cost grows with group size.
            val isSelected = selectedList.any { it.series_id == item.series_id }
            if (isSelected) {
                val redColor = Color.parseColor("#FF0000")
                holder.tvName.setTextColor(redColor)
                holder.tvNumber?.setTextColor(redColor)
                // Selected cells keep their poster but dimmed to 40% opacity, with red name and
                // number.
                holder.imgPoster.alpha = 0.4f
            } else {
                holder.tvName.setTextColor(Color.WHITE)
                holder.tvNumber?.setTextColor(Color.parseColor("#FFD700"))
                holder.imgPoster.alpha = 1.0f
            }

            // Cover image
            val coverUrl = item.cover
            if (!coverUrl.isNullOrEmpty()) {
                val safeUrl = coverUrl.trim().let { if (it.startsWith("//")) "http:$it" else it }
                // Every poster request sends a fixed User-Agent header.
                val glideUrl = GlideUrl(safeUrl, LazyHeaders.Builder().addHeader("User-Agent", "TVPlusPro").build())
                val smartOptions = RequestOptions().transform(CenterCrop())

                Glide.with(context)
                    .load(glideUrl)
                    .apply(smartOptions)
                    .placeholder(R.drawable.a_ic_tv)
                    .error(R.drawable.a_ic_tv)
                    .into(holder.imgPoster)
            } else {
                // Rows without a cover get the placeholder icon, cropped to fill; clear() cancels
                // a load still pending for the item this row showed before.
                Glide.with(context).clear(holder.imgPoster)
                holder.imgPoster.setImageResource(R.drawable.a_ic_tv)
                holder.imgPoster.scaleType = ImageView.ScaleType.CENTER_CROP
            }

            // The position is read when the click happens, not captured at bind time. It stays
            // correct after inserts or removals that have not yet triggered a rebind.
            holder.itemView.setOnClickListener { onSeriesClick(item, holder.bindingAdapterPosition) }
            holder.itemView.setOnFocusChangeListener { v, hasFocus -> v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_item_focused else R.drawable.live_bg_item_selected) }

            // D-pad up/down moves one grid row (3 columns) and focuses the target item
            holder.itemView.setOnKeyListener { v, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val pos = holder.bindingAdapterPosition
                // The parent is only cast, never assumed. If it is not a RecyclerView, the scroll
                // and focus calls below do nothing, but the key is still reported as handled.
                val rv = v.parent as? RecyclerView

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // One row up is three positions back. From position 4 the target is 1.
                        // From position 1 the target would be -2, so the method returns false and
                        // normal focus search handles the key.
                        val targetPos = pos - 3
                        if (targetPos >= 0) {
                            rv?.scrollToPosition(targetPos)
                            // The scroll comes first so the target cell gets laid out. The post
                            // then waits for that layout before looking the view up. If it is
                            // still not attached, findViewByPosition returns null and focus stays
                            // where it was.
                            rv?.post { (v.parent as? RecyclerView)?.layoutManager?.findViewByPosition(targetPos)?.requestFocus() }
                            true
                        } else false
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val targetPos = pos + 3
                        // Moving down past the last row is not handled. With 8 items, position 6
                        // targets 9, which is not below 8, so false is returned.
                        if (targetPos < seriesList.size) {
                            rv?.scrollToPosition(targetPos)
                            rv?.post { (v.parent as? RecyclerView)?.layoutManager?.findViewByPosition(targetPos)?.requestFocus() }
                            true
                        } else false
                    }
                    else -> false
                }
            }
        }
    }

    // ===============================================================================================
    // SELECTED SERIES ADAPTER (numbers shown, rating hidden)
    // ===============================================================================================
    inner class SelectedSeriesAdapter(
        private val context: Context,
        private val seriesList: List<SeriesItem>,
        private val onSeriesClick: (SeriesItem) -> Unit
    ) : RecyclerView.Adapter<SelectedSeriesAdapter.ViewHolder>() {

        /**
         * This holder matches the category grid's holder and inflates the same item layout, so the
         * same nullable number and rating views apply.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName: TextView = itemView.findViewById(R.id.tv_channel_name)
            val imgPoster: ImageView = itemView.findViewById(R.id.img_channel_logo)
            val tvNumber: TextView? = itemView.findViewById(R.id.tv_channel_number)
            val tvRating: TextView? = itemView.findViewById(R.id.tv_movie_rating)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.movies_item_movie, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = seriesList.size

        /**
         * Numbers here follow the group's order, which is the orderIndex the group gets when
         * saved.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = seriesList[position]

            holder.tvName.text = item.name
            holder.tvNumber?.text = "${position + 1}"
            holder.tvRating?.visibility = View.GONE
            holder.tvNumber?.visibility = View.VISIBLE

            // Items in this list are always shown in red
            val redColor = Color.parseColor("#FF0000")
            holder.tvName.setTextColor(redColor)
            holder.tvNumber?.setTextColor(redColor)
            // Alpha is reset to full here because members of this grid are never dimmed.
            holder.imgPoster.alpha = 1.0f

            val coverUrl = item.cover
            if (!coverUrl.isNullOrEmpty()) {
                val safeUrl = coverUrl.trim().let { if (it.startsWith("//")) "http:$it" else it }
                val glideUrl = GlideUrl(safeUrl, LazyHeaders.Builder().addHeader("User-Agent", "TVPlusPro").build())
                val smartOptions = RequestOptions().transform(CenterCrop())

                Glide.with(context)
                    .load(glideUrl)
                    .apply(smartOptions)
                    .placeholder(R.drawable.a_ic_tv)
                    .error(R.drawable.a_ic_tv)
                    .into(holder.imgPoster)
            } else {
                Glide.with(context).clear(holder.imgPoster)
                holder.imgPoster.setImageResource(R.drawable.a_ic_tv)
                holder.imgPoster.scaleType = ImageView.ScaleType.CENTER_CROP
            }

            // The click always removes the series from the group. The handler also redraws its
            // cell in the category grid if that cell is on screen.
            holder.itemView.setOnClickListener { onSeriesClick(item) }
            holder.itemView.setOnFocusChangeListener { v, hasFocus -> v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_item_focused else R.drawable.live_bg_item_selected) }

            // D-pad up/down moves one grid row (3 columns) and focuses the target item
            holder.itemView.setOnKeyListener { v, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                // This uses the same three-column row step as the category grid. The bounds are
                // checked against the group list, so up from positions 0 to 2 and down from the
                // last row are left to default focus search.
                val pos = holder.bindingAdapterPosition
                val rv = v.parent as? RecyclerView

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        val targetPos = pos - 3
                        if (targetPos >= 0) {
                            // As in the category grid, the scroll comes first so the target cell
                            // exists by the time the posted focus request looks it up.
                            rv?.scrollToPosition(targetPos)
                            rv?.post { (v.parent as? RecyclerView)?.layoutManager?.findViewByPosition(targetPos)?.requestFocus() }
                            true
                        } else false
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val targetPos = pos + 3
                        // With 4 members, position 1 targets 4, which is not below the size, so
                        // the key is left unhandled.
                        if (targetPos < seriesList.size) {
                            rv?.scrollToPosition(targetPos)
                            rv?.post { (v.parent as? RecyclerView)?.layoutManager?.findViewByPosition(targetPos)?.requestFocus() }
                            true
                        } else false
                    }
                    else -> false
                }
            }
        }
    }
}
