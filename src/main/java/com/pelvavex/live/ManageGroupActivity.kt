/*
 * Lets the user edit which live channels belong to one group, either the favorites list or a
 * custom group, with all storage scoped to the current playlist. On start it resolves a playlist
 * key and loads the group's saved channels from SharedPreferences into selectedChannels. It then
 * reads server categories from the database on an IO coroutine and fetches the first category's
 * streams into currentCategoryChannels. Two RecyclerViews share these lists by reference: the left
 * one shows the current category and marks selected rows by stream_id, the right one shows the
 * selection, and each toggle changes selectedChannels and notifies both adapters. Saving writes
 * the list and its count (plus an order list for favorites) back to per-playlist preference files
 * and closes the screen.
 */
package com.pelvavex.live

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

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
 * Screen that holds the mutable channel lists and moves data between preferences, the database,
 * the stream fetcher and its three inner adapters.
 */
class ManageGroupActivity : BaseActivity() {

    /**
     * Compared with "FAV_LIVE_ID" to choose favorites storage; any other value is used as the key
     * suffix for a custom group's channels and count.
     */
    private var groupId: String = ""
    private var groupName: String = ""
    /**
     * Appended to every preference file name and used as the playlist_id filter in the category
     * query, so each playlist keeps its own groups.
     */
    private var playlistUniqueId: String = "default"

    // Views
    private lateinit var btnBack: LinearLayout
    private lateinit var tvHeaderTitle: TextView
    private lateinit var tvHeaderCount: TextView
    private lateinit var btnComplete: LinearLayout
    private lateinit var btnSelectCategory: TextView

    private lateinit var btnAddAllChannels: LinearLayout
    private lateinit var tvAddAllChannelsText: TextView
    private lateinit var imgAddAllChannelsIcon: ImageView

    private lateinit var btnRemoveAllChannels: LinearLayout
    private lateinit var tvRemoveAllChannelsText: TextView
    private lateinit var imgRemoveAllChannelsIcon: ImageView

    private lateinit var rvCategoryChannels: RecyclerView
    private lateinit var rvSelectedChannels: RecyclerView
    private lateinit var layoutEmptyState: LinearLayout

    // Data
    private val selectedChannels = mutableListOf<LiveChannel>()
    /**
     * Held by reference by selectableAdapter, so it must be changed in place with clear/addAll;
     * assigning a new list would leave the adapter showing the old one.
     */
    val currentCategoryChannels = mutableListOf<LiveChannel>()
    val allCategories = mutableListOf<LiveCategory>()
    /**
     * Set before each stream fetch so that results arriving for a category the user has since left
     * can be dropped.
     */
    var currentSelectedCategoryId: String = ""

    /**
     * Assigned in setupAdapters; loadChannelsForCategory notifies it, so that method must not run
     * before setupAdapters.
     */
    lateinit var selectableAdapter: SelectableChannelAdapter
    private lateinit var selectedAdapter: SelectedChannelAdapter

    /**
     * Call order matters: views must be found before the adapters attach to them and before
     * loadGroupData updates the header, and the adapters must exist before the category load calls
     * loadChannelsForCategory.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_group)
        supportActionBar?.hide()

        // Read group and playlist info
        groupId = intent.getStringExtra("GROUP_ID") ?: ""
        // The "⭐ " prefix is stripped from the passed name; if no name was passed, the
        // custom_group string is used as the title.
        groupName = intent.getStringExtra("GROUP_NAME")?.replace("⭐ ", "") ?: getString(R.string.custom_group)
        
        // Get playlist ID from SharedPreferences
        val identityPrefs = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
        // The saved playlist id is preferred as the storage key; a missing value arrives as an
        // empty string.
        playlistUniqueId = identityPrefs.getString("SAVED_PLAYLIST_ID", "") ?: ""
        
        // Fallback to hash of the playlist URL if empty
        if (playlistUniqueId.isEmpty()) {
            val savedUrl = identityPrefs.getString("SAVED_PLAYLIST_URL", "") ?: ""
            // If the URL's hashCode is -12345, the files become names such as
            // TVPLUSPRO_FAV_CHANNELS_-12345; with no id and no URL every file uses the suffix
            // "default".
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

        // Focus on category button once the view is laid out
        btnSelectCategory.post { focusCategoryButton() }
    }

    /**
     * Binds every lateinit view field; until this runs, any access to them throws.
     */
    private fun initViews() {
        btnBack = findViewById(R.id.btn_back_manage)
        tvHeaderTitle = findViewById(R.id.tv_header_title)
        tvHeaderCount = findViewById(R.id.tv_header_count)
        btnComplete = findViewById(R.id.btn_complete)

        btnSelectCategory = findViewById(R.id.btn_select_category)
        btnAddAllChannels = findViewById(R.id.btn_add_all_channels)
        tvAddAllChannelsText = findViewById(R.id.tv_add_all_channels_text)
        imgAddAllChannelsIcon = findViewById(R.id.img_add_all_channels_icon)

        btnRemoveAllChannels = findViewById(R.id.btn_remove_all_channels)
        tvRemoveAllChannelsText = findViewById(R.id.tv_remove_all_channels_text)
        imgRemoveAllChannelsIcon = findViewById(R.id.img_remove_all_channels_icon)

        rvCategoryChannels = findViewById(R.id.rv_category_channels)
        rvSelectedChannels = findViewById(R.id.rv_selected_channels)
        layoutEmptyState = findViewById(R.id.layout_empty_state)

        tvHeaderTitle.text = groupName
    }

    /**
     * Both adapters receive the activity's own lists, so changing those lists and calling notify
     * is the only way rows update.
     */
    private fun setupAdapters() {
        selectableAdapter = SelectableChannelAdapter(this, currentCategoryChannels, selectedChannels) { channel, pos -> toggleChannelSelection(channel, pos) }
        rvCategoryChannels.layoutManager = LinearLayoutManager(this)
        rvCategoryChannels.adapter = selectableAdapter
        rvCategoryChannels.itemAnimator = null // Disable change animations
        // With FOCUS_AFTER_DESCENDANTS the list takes focus only when no row can, so D-pad focus
        // lands on individual rows.
        rvCategoryChannels.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        selectedAdapter = SelectedChannelAdapter(this, selectedChannels) { channel -> toggleChannelSelectionFromSelected(channel) }
        rvSelectedChannels.layoutManager = LinearLayoutManager(this)
        rvSelectedChannels.adapter = selectedAdapter
        rvSelectedChannels.itemAnimator = null // Disable change animations
        rvSelectedChannels.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        // Unlike the other buttons, the back button drops to a transparent background instead of
        // the item background when it loses focus.
        btnBack.setOnFocusChangeListener { v, hasFocus -> onBackgroundFocusChange(v, hasFocus) }

        btnComplete.setOnClickListener { saveGroupAndFinish() }
        btnComplete.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected)
        }

        btnSelectCategory.setOnClickListener { showCategorySelectionDialog() }
        btnSelectCategory.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected)
            (v as TextView).setTextColor(Color.WHITE)
        }

        btnAddAllChannels.setOnClickListener { addAllCurrentChannels() }
        btnAddAllChannels.setOnFocusChangeListener { v, hasFocus -> onAddAllFocusChange(v, hasFocus) }

        btnRemoveAllChannels.setOnClickListener { removeAllChannels() }
        btnRemoveAllChannels.setOnFocusChangeListener { v, hasFocus -> onRemoveAllFocusChange(v, hasFocus) }
    }

    /**
     * Shows the golden focus background while focused and clears the background otherwise.
     */
    private fun onBackgroundFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) v.setBackgroundResource(R.drawable.live_bg_golden_rounded_focus)
        else v.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Only the background depends on focus; the text and icon are set to white in both states.
     */
    private fun onAddAllFocusChange(v: View, hasFocus: Boolean) {
        v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected)
        tvAddAllChannelsText.setTextColor(Color.WHITE)
        imgAddAllChannelsIcon.setColorFilter(Color.WHITE)
    }

    /**
     * Same as the add-all handler, but for the remove-all button's text and icon.
     */
    private fun onRemoveAllFocusChange(v: View, hasFocus: Boolean) {
        v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected)
        tvRemoveAllChannelsText.setTextColor(Color.WHITE)
        imgRemoveAllChannelsIcon.setColorFilter(Color.WHITE)
    }

    /**
     * Both branches read a JSON array of LiveChannel with Gson; a missing key falls back to "[]",
     * which yields an empty list, and a null result is skipped.
     */
    private fun loadGroupData() {
        val loadedChannels = mutableListOf<LiveChannel>()
        if (groupId == "FAV_LIVE_ID") {
            // Favorites are stored per playlist
            val favPrefs = getSharedPreferences("TVPLUSPRO_FAV_CHANNELS_$playlistUniqueId", Context.MODE_PRIVATE)
            val json = favPrefs.getString("FAV_LIVE", "[]")
            val type = object : TypeToken<List<LiveChannel>>() {}.type
            val list: List<LiveChannel>? = Gson().fromJson(json, type)
            if (list != null) loadedChannels.addAll(list)
        } else {
            // Custom group channels are stored per playlist under "CHANNELS_" + group id
            val prefs = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_$playlistUniqueId", Context.MODE_PRIVATE)
            // Custom groups share one preference file per playlist, with one key per group, for
            // example CHANNELS_42 for group id 42.
            val json = prefs.getString("CHANNELS_$groupId", "[]")
            val type = object : TypeToken<List<LiveChannel>>() {}.type
            val list: List<LiveChannel>? = Gson().fromJson(json, type)
            if (list != null) loadedChannels.addAll(list)
        }
        // Contents are replaced in place because selectedAdapter holds this same list. This runs
        // in onCreate before the list's first layout, so the adapter picks up the filled list when
        // it first binds.
        selectedChannels.clear()
        selectedChannels.addAll(loadedChannels)
        updateUIState()
    }

    /**
     * Category rows live in the channels table with type live_category. Their "url" column holds
     * the category id and "name" holds the display name.
     */
    private fun loadCategoriesFromDatabase() {
        lifecycleScope.launch(Dispatchers.IO) {
            val categories = mutableListOf<LiveCategory>()
            val dbHelper = DatabaseHelper(this@ManageGroupActivity)
            val db = dbHelper.getReadableDatabase(DatabaseHelper.DB_PASSWORD)
            val cursor = db.query("channels", null, "type = ? AND playlist_id = ?", arrayOf("live_category", playlistUniqueId), null, null, null)
            while (cursor.moveToNext()) {
                val catName = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                val catId = cursor.getString(cursor.getColumnIndexOrThrow("url"))
                // Only add real server categories (exclude custom groups)
                val isCustomGroup = catId.startsWith("CUSTOM_") || catId == "ALL_LIVE_ID" || catId == "FAV_LIVE_ID" || catId == "ADD_GROUP_ID"
                if (!isCustomGroup) { categories.add(LiveCategory(catId, catName, 0)) }
            }
            cursor.close()
            // The cursor and the database are closed before switching threads, so only the plain
            // list is carried over to the main thread.
            db.close()

            withContext(Dispatchers.Main) {
                // The query may finish after the screen has closed; in that case the lists and
                // views are left untouched.
                if (isDestroyed || isFinishing) return@withContext
                allCategories.clear()
                allCategories.addAll(categories)
                // The first category is loaded automatically. If there are none, the button shows
                // a message and the dialog later refuses to open.
                if (allCategories.isNotEmpty()) {
                    // Auto-load the first category
                    loadChannelsForCategory(allCategories[0])
                } else {
                    btnSelectCategory.text = getString(R.string.no_categories_found)
                }
            }
        }
    }

    /**
     * Builds a side panel dialog in code whose list reuses allCategories by reference.
     */
    private fun showCategorySelectionDialog() {
        if (allCategories.isEmpty()) {
            Toast.makeText(this, getString(R.string.no_categories_available), Toast.LENGTH_SHORT).show(); return
        }
        val dialog = android.app.Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        val recyclerView = RecyclerView(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.parseColor("#0F0A1F"))
            setPadding(16, 16, 16, 16)
        }
        dialog.setContentView(recyclerView)
        // The panel is 40% of the screen width at full height; on a 1920 px wide screen that is
        // 768 px, anchored to the start edge.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.4).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.window?.setGravity(Gravity.START)
        // The dialog is dismissed before the load starts, so the loading toast appears over the
        // main screen.
        val adapter = CategorySelectionAdapter(this, allCategories) { selectedCategory -> dialog.dismiss(); loadChannelsForCategory(selectedCategory) }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        dialog.show()
    }

    /**
     * The id is recorded first so that the stale-result check below compares against the newest
     * request.
     */
    internal fun loadChannelsForCategory(category: LiveCategory) {
        currentSelectedCategoryId = category.category_id
        btnSelectCategory.text = category.category_name.replace("⭐ ", "")

        val identityPrefs = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
        // The saved playlist URL is passed to the stream fetcher together with the category id.
        val savedUrl = identityPrefs.getString("SAVED_PLAYLIST_URL", "") ?: return

        // Show loading immediately
        Toast.makeText(this, getString(R.string.toast_loading_channels), Toast.LENGTH_SHORT).show()

        // The callback body is relaunched on the main dispatcher before it touches the shared list
        // or the adapter.
        M3UParser.fetchStreamsForCategory(this@ManageGroupActivity, savedUrl, category.category_id, "get_live_streams") { streams ->
            lifecycleScope.launch(Dispatchers.Main) {
                if (isDestroyed || isFinishing) return@launch
                // If the user picks category A and then B before A's streams arrive, A's callback
                // sees B's id and discards its result.
                if (currentSelectedCategoryId != category.category_id) return@launch
                
                // Only the category list is refreshed; selected channels are kept
                currentCategoryChannels.clear()
                // A null or empty result leaves the list empty, but the adapter is still refreshed
                // so the previous category's rows disappear.
                if (!streams.isNullOrEmpty()) {
                    // Each stream becomes a LiveChannel built from its name, logo, URL, the URL's
                    // hashCode and the current category id.
                    val channels = streams.map { stream -> LiveChannel(0, stream.name, "live", stream.url.hashCode(), stream.logo, category.category_id, "", stream.url) }
                    currentCategoryChannels.addAll(channels)
                }
                selectableAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Membership is matched by stream_id rather than by object identity, because saved channels
     * come back from JSON as separate objects.
     */
    private fun toggleChannelSelection(channel: LiveChannel, position: Int) {
        val idx = selectedChannels.indexOfFirst { it.stream_id == channel.stream_id }
        if (idx != -1) {
            // Rows after the removed one are rebound because their numbers are position+1;
            // removing index 2 from 5 leaves size 4 and rebinds 2 rows.
            selectedChannels.removeAt(idx); selectedAdapter.notifyItemRemoved(idx); selectedAdapter.notifyItemRangeChanged(idx, selectedChannels.size - idx)
        } else {
            // New selections are appended at the end, and the list scrolls so the new row is
            // visible.
            selectedChannels.add(channel); selectedAdapter.notifyItemInserted(selectedChannels.size - 1); rvSelectedChannels.scrollToPosition(selectedChannels.size - 1)
        }
        // The position comes from bindingAdapterPosition at click time; rebinding that row
        // repaints it with the new selected state.
        selectableAdapter.notifyItemChanged(position)
        updateUIState()
    }

    /**
     * Handles clicks in the right-hand list. A channel not found in the selection is ignored.
     */
    private fun toggleChannelSelectionFromSelected(channel: LiveChannel) {
        val idx = selectedChannels.indexOfFirst { it.stream_id == channel.stream_id }
        if (idx != -1) {
            selectedChannels.removeAt(idx); selectedAdapter.notifyItemRemoved(idx); selectedAdapter.notifyItemRangeChanged(idx, selectedChannels.size - idx)
            val catIdx = currentCategoryChannels.indexOfFirst { it.stream_id == channel.stream_id }
            // The matching left-hand row is repainted only if the channel belongs to the category
            // shown now; otherwise catIdx is -1 and nothing else changes.
            if (catIdx != -1) { selectableAdapter.notifyItemChanged(catIdx) }
            updateUIState()
        }
    }

    /**
     * Appends every channel of the shown category that is not already selected, compared by
     * stream_id.
     */
    private fun addAllCurrentChannels() {
        if (currentCategoryChannels.isEmpty()) {
            Toast.makeText(this, getString(R.string.no_channels_to_add), Toast.LENGTH_SHORT).show(); return
        }
        var addedCount = 0
        currentCategoryChannels.forEach { channel ->
            if (selectedChannels.none { it.stream_id == channel.stream_id }) {
                selectedChannels.add(channel); addedCount++
            }
        }
        // With 10 channels in the category and 3 already selected, 7 are appended and the toast
        // reports 7; if 0 are appended, a different message is shown.
        if (addedCount > 0) {
            // Many rows change at once, so both lists are fully rebound instead of notifying
            // single items.
            selectedAdapter.notifyDataSetChanged(); selectableAdapter.notifyDataSetChanged()
            updateUIState(); rvSelectedChannels.scrollToPosition(selectedChannels.size - 1)
            Toast.makeText(this, getString(R.string.added_channels_count, addedCount), Toast.LENGTH_SHORT).show()
        } else { Toast.makeText(this, getString(R.string.all_channels_already_added), Toast.LENGTH_SHORT).show() }
    }

    /**
     * Clears the selection and rebinds both lists so every left-hand row loses its selected
     * colors.
     */
    private fun removeAllChannels() {
        if (selectedChannels.isEmpty()) {
            Toast.makeText(this, getString(R.string.group_already_empty), Toast.LENGTH_SHORT).show(); return
        }
        selectedChannels.clear(); selectedAdapter.notifyDataSetChanged()
        selectableAdapter.notifyDataSetChanged(); updateUIState()
        Toast.makeText(this, getString(R.string.all_channels_removed), Toast.LENGTH_SHORT).show()
    }

    /**
     * The header shows the selection size, and the empty-state layout replaces the list whenever
     * the selection is empty.
     */
    private fun updateUIState() {
        tvHeaderCount.text = selectedChannels.size.toString()
        if (selectedChannels.isEmpty()) { layoutEmptyState.visibility = View.VISIBLE; rvSelectedChannels.visibility = View.GONE }
        else { layoutEmptyState.visibility = View.GONE; rvSelectedChannels.visibility = View.VISIBLE }
    }

    /**
     * Called through post from onCreate so it runs after layout.
     */
    private fun focusCategoryButton() { btnSelectCategory.requestFocus() }

    /**
     * Persists the selection in its current list order and then closes the screen; apply() updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    private fun saveGroupAndFinish() {
        // Assign order index to each channel
        selectedChannels.forEachIndexed { index, channel -> channel.orderIndex = index + 1 }

        // Favorites write three values: the channel JSON, an ordered list of URLs, and the count
        // under FAV_LIVE_ID.
        if (groupId == "FAV_LIVE_ID") {
            // Save favorites with playlist ID
            val favPrefs = getSharedPreferences("TVPLUSPRO_FAV_CHANNELS_$playlistUniqueId", Context.MODE_PRIVATE)
            favPrefs.edit().putString("FAV_LIVE", Gson().toJson(selectedChannels)).apply()

            // Sync order list
            val orderUrls = selectedChannels.map { it.url }
            val orderPrefs = getSharedPreferences("TVPLUSPRO_ORDERS_$playlistUniqueId", Context.MODE_PRIVATE)
            // The URL list is stored in selection order under the favorites order key of the same
            // playlist.
            orderPrefs.edit().putString("ORDER_LIVE_FAV_LIVE_ID", Gson().toJson(orderUrls)).apply()

            // Sync count
            getSharedPreferences("TVPLUSPRO_COUNTS_$playlistUniqueId", android.content.Context.MODE_PRIVATE).edit().putInt("FAV_LIVE_ID", selectedChannels.size).apply()
        } else {
            // A custom group writes its channel JSON and its count under COUNT_ plus the group id;
            // no separate order list is written here.
            val prefs = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_$playlistUniqueId", Context.MODE_PRIVATE)
            prefs.edit().putString("CHANNELS_$groupId", Gson().toJson(selectedChannels)).apply()

            // Sync count
            getSharedPreferences("TVPLUSPRO_COUNTS_$playlistUniqueId", android.content.Context.MODE_PRIVATE).edit().putInt("COUNT_$groupId", selectedChannels.size).apply()
        }
        Toast.makeText(this, getString(R.string.saved_successfully), Toast.LENGTH_SHORT).show()
        finish()
    }

    // ---------------------------------------------------------
    // Inner Adapters
    // ---------------------------------------------------------

    inner class CategorySelectionAdapter(
        private val context: Context,
        private val categories: List<LiveCategory>,
        private val onCategoryClick: (LiveCategory) -> Unit
    ) : RecyclerView.Adapter<CategorySelectionAdapter.ViewHolder>() {

        /**
         * The row's root view is the TextView itself, so no layout is inflated.
         */
        inner class ViewHolder(val tvName: TextView) : RecyclerView.ViewHolder(tvName)

        /**
         * Rows are built in code; margins and padding are raw pixel values.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val tvName = TextView(context).apply {
                val params = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.setMargins(16, 8, 16, 8)
                layoutParams = params
                setPadding(40, 40, 40, 40); textSize = 16f; setTextColor(Color.WHITE)
                isFocusable = true; isClickable = true
                setBackgroundResource(R.drawable.live_bg_dialog_option_normal)
            }
            return ViewHolder(tvName)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val category = categories[position]
            holder.tvName.text = category.category_name.replace("⭐ ", "")
            // The click listener is set again on each bind, so a recycled row reports the category
            // it currently shows.
            holder.tvName.setOnClickListener { onCategoryClick(category) }

            // Focus changes only the background; the text stays white in both states.
            holder.tvName.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.live_bg_golden_rounded_focus)
                    (v as TextView).setTextColor(Color.WHITE)
                } else {
                    v.setBackgroundResource(R.drawable.live_bg_dialog_option_normal)
                    (v as TextView).setTextColor(Color.WHITE)
                }
            }
        }

        /**
         * Reflects allCategories at the time of binding, since the list is passed by reference.
         */
        override fun getItemCount(): Int = categories.size
    }

    inner class SelectableChannelAdapter(
        private val context: Context,
        private val channels: List<LiveChannel>,
        private val selectedList: List<LiveChannel>,
        private val onChannelClick: (LiveChannel, Int) -> Unit
    ) : RecyclerView.Adapter<SelectableChannelAdapter.ViewHolder>() {

        /**
         * Holds the checkbox, number and name views of one category row.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imgCheckbox: ImageView = itemView.findViewById(R.id.img_checkbox)
            val tvNumber: TextView = itemView.findViewById(R.id.tv_channel_number)
            val tvName: TextView = itemView.findViewById(R.id.tv_channel_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.live_item_channel_selectable, parent, false)
            return ViewHolder(view)
        }

        /**
         * Selection is found by scanning selectedList for the same stream_id on every bind, so
         * rows always reflect the shared list after a notify.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val channel = channels[position]
            holder.tvName.text = channel.name
            // Numbers are 1-based positions within the current category, not channel numbers from
            // the source.
            holder.tvNumber.text = (position + 1).toString()

            val isSelected = selectedList.any { it.stream_id == channel.stream_id }

            val normalColor = Color.WHITE
            val redColor = Color.parseColor("#FF0000")

            // Selected rows use redColor for name, number and checkbox; unselected rows use the
            // other colors listed here.
            val textColor = if (isSelected) redColor else normalColor
            val numberColor = if (isSelected) redColor else Color.parseColor("#FFD700")
            val iconTint = if (isSelected) redColor else Color.parseColor("#888888")

            holder.tvName.setTextColor(textColor)
            holder.tvNumber.setTextColor(numberColor)
            holder.imgCheckbox.setColorFilter(iconTint)

            // The position is read when the click happens, not when the row is bound, so it stays
            // correct after other rows change.
            holder.itemView.setOnClickListener { onChannelClick(channel, holder.bindingAdapterPosition) }

            // The listener captures isSelected from this bind. Toggles call notifyItemChanged,
            // which rebinds the row and replaces the listener with current values.
            holder.itemView.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.live_bg_golden_rounded_focus)
                    holder.tvName.setTextColor(textColor)
                    // A focused unselected row turns its number and checkbox white; a focused
                    // selected row keeps them red.
                    holder.tvNumber.setTextColor(if (isSelected) Color.parseColor("#FF0000") else Color.WHITE)
                    holder.imgCheckbox.setColorFilter(if (isSelected) Color.parseColor("#FF0000") else Color.WHITE)
                } else {
                    v.setBackgroundResource(R.drawable.live_bg_item_selected)
                    holder.tvName.setTextColor(textColor)
                    holder.tvNumber.setTextColor(numberColor)
                    holder.imgCheckbox.setColorFilter(iconTint)
                }
            }
        }

        override fun getItemCount(): Int = channels.size
    }

    inner class SelectedChannelAdapter(
        private val context: Context,
        private val channels: List<LiveChannel>,
        private val onChannelClick: (LiveChannel) -> Unit
    ) : RecyclerView.Adapter<SelectedChannelAdapter.ViewHolder>() {

        /**
         * Holds the number and name views of one selected row.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvNumber: TextView = itemView.findViewById(R.id.tv_selected_number)
            val tvName: TextView = itemView.findViewById(R.id.tv_selected_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.live_item_channel_selected, parent, false)
            return ViewHolder(view)
        }

        /**
         * Every row in this list is selected, so name and number are always drawn in redColor.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val channel = channels[position]
            holder.tvName.text = channel.name
            // The number is position+1; the range notifications in the toggle methods keep these
            // numbers in sequence after a removal.
            holder.tvNumber.text = (position + 1).toString()

            val redColor = Color.parseColor("#FF0000")
            // focusColor equals redColor, so focus changes only the row's background here.
            val focusColor = redColor

            holder.tvName.setTextColor(redColor)
            holder.tvNumber.setTextColor(redColor)

            // Passes the channel captured at bind time; the handler looks it up again by
            // stream_id, so a shifted position does not matter.
            holder.itemView.setOnClickListener { onChannelClick(channel) }

            holder.itemView.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.live_bg_golden_rounded_focus)
                    holder.tvName.setTextColor(focusColor)
                    holder.tvNumber.setTextColor(focusColor)
                } else {
                    v.setBackgroundResource(R.drawable.live_bg_item_selected)
                    holder.tvName.setTextColor(redColor)
                    holder.tvNumber.setTextColor(redColor)
                }
            }
        }

        /**
         * Counts the shared selection list, so it matches selectedChannels after every notify.
         */
        override fun getItemCount(): Int = channels.size
    }
}
