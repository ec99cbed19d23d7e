/*
 * Shows the live-TV groups for the current playlist: two fixed entries (add and favorites)
 * followed by custom groups stored as JSON in per-playlist SharedPreferences. onCreate works out
 * the playlist id and username, and onResume rebuilds the list, so counts changed in the channel
 * manager appear when the user returns. Focusing a row fills the right panel with that group's
 * channel count. Clicking a row goes, by its id, to the add dialog, the channel manager or an
 * open/rename/delete menu. Each edit to a custom group reads the stored list again, changes it,
 * writes it back, then refreshes the list and adapter.
 */
package com.pelvavex.live

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelvavex.R
import com.pelvavex.settings.BaseActivity

import unnamed.CommonUtils
import unnamed.PreferenceListStore

class MyGroupsActivity : BaseActivity() {

    private lateinit var rvMyGroupsList: RecyclerView
    private lateinit var tvUsername: TextView
    private lateinit var btnBack: LinearLayout
    private lateinit var btnAddChannelHeader: TextView
    private lateinit var layoutRightEmptyState: LinearLayout
    private lateinit var btnBigAddCenter: TextView

    /**
     * Suffix for every per-playlist preferences file used here; it stays "default" only when
     * neither an id nor a URL is saved.
     */
    private var playlistUniqueId: String = "default"
    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place and never
     * replaced; index 0 is the add entry and index 1 is favorites.
     */
    private var groupsList = mutableListOf<LiveCategory>()
    private var adapter: MyGroupsAdapter? = null
    /**
     * Group shown in the right panel and used by both add buttons; focus sets it, focusing the add
     * entry never does, and only deleting that group clears it.
     */
    private var currentSelectedGroup: LiveCategory? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_groups)

        supportActionBar?.hide()

        val identityPrefs = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
        playlistUniqueId = identityPrefs.getString("SAVED_PLAYLIST_ID", "") ?: ""
        val playlistUrl = identityPrefs.getString("SAVED_PLAYLIST_URL", "") ?: ""

        // Without a saved id, derive one from the playlist URL
        if (playlistUniqueId.isEmpty()) {
            // String.hashCode is the same for the same URL text, so a playlist maps to the same
            // preference files on every launch; the hash may be negative, giving an id such as
            // "-12345".
            playlistUniqueId = if (playlistUrl.isNotEmpty()) playlistUrl.hashCode().toString() else "default"
        }

        var savedUser = "User"
        // Any exception, such as getQueryParameter on a non-hierarchical URI, leaves "User", as
        // does a URL without a "username" parameter.
        try {
            val uri = Uri.parse(playlistUrl)
            savedUser = uri.getQueryParameter("username") ?: "User"
        } catch (e: Exception) {}

        initViews(savedUser)
        setupListeners()
    }

    /**
     * The list is rebuilt on every resume, and the remembered group's panel is redrawn because its
     * count may have changed in ManageGroupActivity.
     */
    override fun onResume() {
        super.onResume()
        loadGroupsList()
        if (currentSelectedGroup != null) {
            updateRightPanel(currentSelectedGroup!!)
        }
    }

    private fun initViews(username: String) {
        btnBack = findViewById(R.id.btn_back_my_groups)
        btnAddChannelHeader = findViewById(R.id.btn_add_channel_header)
        tvUsername = findViewById(R.id.tv_username)
        rvMyGroupsList = findViewById(R.id.rv_my_groups_list)
        layoutRightEmptyState = findViewById(R.id.layout_right_empty_state)
        btnBigAddCenter = findViewById(R.id.btn_big_add_center)

        tvUsername.text = username
        // The header button and the empty-state panel stay hidden until a real group gains focus.
        btnAddChannelHeader.visibility = View.INVISIBLE
        layoutRightEmptyState.visibility = View.INVISIBLE
    }

    /**
     * The adapter is created only on the first call; later calls reuse it and signal a full
     * change, since it reads this same list object.
     */
    private fun loadGroupsList() {
        groupsList.clear()
        groupsList.add(LiveCategory("ADD_GROUP_ID", getString(R.string.add_group), 0))
        groupsList.add(LiveCategory("FAV_LIVE_ID", getString(R.string.favorite), 0))

        val customGroups = getCustomGroups()
        groupsList.addAll(customGroups)

        if (adapter == null) {
            adapter = MyGroupsAdapter(
                context = this,
                items = groupsList,
                onItemClick = { category -> handleGroupClick(category) },
                onItemFocus = { category -> updateRightPanel(category) }
            )
            rvMyGroupsList.layoutManager = LinearLayoutManager(this)
            rvMyGroupsList.adapter = adapter
            rvMyGroupsList.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * A missing key gives "[]" and a stored JSON null gives null, so both return an empty list;
     * malformed JSON makes Gson throw JsonSyntaxException.
     */
    private fun getCustomGroups(): MutableList<LiveCategory> {
        val prefs = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_LIVE_$playlistUniqueId", Context.MODE_PRIVATE)
        val json = prefs.getString("GROUPS", "[]")
        val type = object : TypeToken<MutableList<LiveCategory>>() {}.type
        return Gson().fromJson(json, type) ?: mutableListOf()
    }

    /**
     * getCustomGroups reads the same file and the "GROUPS" key, so both must change together.
     */
    private fun saveCustomGroups(list: List<LiveCategory>) {
        val prefs = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_LIVE_$playlistUniqueId", Context.MODE_PRIVATE)
        PreferenceListStore.putList(list, prefs.edit(), "GROUPS")
    }

    /**
     * Public because the adapter calls it through its context. Favorites are counted by the size
     * of their stored JSON list; any other id reads an int "COUNT_<id>", so "CUSTOM_42" reads
     * "COUNT_CUSTOM_42" and gets 0 if it is absent.
     */
    fun getChannelCount(categoryId: String): Int {
        if (categoryId == "FAV_LIVE_ID") {
            val prefs = getSharedPreferences("TVPLUSPRO_FAV_CHANNELS_$playlistUniqueId", Context.MODE_PRIVATE)
            val json = prefs.getString("FAV_LIVE", "[]")
            // Elements are parsed as Any because only the size is used.
            val type = object : TypeToken<MutableList<Any>>() {}.type
            val list: MutableList<Any> = Gson().fromJson(json, type) ?: mutableListOf()
            return list.size
        } else {
            val prefs = getSharedPreferences("TVPLUSPRO_COUNTS_$playlistUniqueId", Context.MODE_PRIVATE)
            return prefs.getInt("COUNT_$categoryId", 0)
        }
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        btnBack.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) v.setBackgroundResource(R.drawable.live_bg_golden_rounded_focus)
            else v.setBackgroundColor(Color.TRANSPARENT)
        }

        // Both buttons open the channel manager for the remembered group and do nothing until a
        // group has been focused.
        btnBigAddCenter.setOnClickListener {
            if (currentSelectedGroup != null) {
                openManageChannels(currentSelectedGroup!!)
            }
        }
        btnBigAddCenter.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) v.setBackgroundResource(R.drawable.live_bg_golden_rounded_focus)
            else v.setBackgroundResource(R.drawable.live_bg_item_selected)
        }
        btnAddChannelHeader.setOnClickListener {
            if (currentSelectedGroup != null) {
                openManageChannels(currentSelectedGroup!!)
            }
        }
        btnAddChannelHeader.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) v.setBackgroundResource(R.drawable.live_bg_golden_rounded_focus)
            else v.setBackgroundResource(R.drawable.live_bg_item_selected)
        }
    }

    /**
     * Focusing the add entry hides the panel but leaves currentSelectedGroup as it was.
     */
    private fun updateRightPanel(category: LiveCategory) {
        if (category.category_id == "ADD_GROUP_ID") {
            btnAddChannelHeader.visibility = View.INVISIBLE
            layoutRightEmptyState.visibility = View.INVISIBLE
            return
        }

        currentSelectedGroup = category
        btnAddChannelHeader.visibility = View.VISIBLE
        layoutRightEmptyState.visibility = View.VISIBLE

        val count = getChannelCount(category.category_id)
        // With a count of 3 the button shows the manage-channels text plus " (3)"; with 0 it shows
        // only "+".
        if (count > 0) {
            btnBigAddCenter.text = getString(R.string.manage_channels) + " ($count)"
        } else {
            btnBigAddCenter.text = "+"
        }
    }

    /**
     * Custom groups are recognized by the "CUSTOM_" prefix given at creation; any other id falls
     * through and does nothing.
     */
    private fun handleGroupClick(category: LiveCategory) {
        if (category.category_id == "ADD_GROUP_ID") {
            showAddGroupDialog()
        } else if (category.category_id == "FAV_LIVE_ID") {
            openManageChannels(category)
        } else if (category.category_id.startsWith("CUSTOM_")) {
            showGroupOptionsDialog(category)
        }
    }

    private fun showAddGroupDialog() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            hint = getString(R.string.hint_enter_group_name)
            setPadding(40, 40, 40, 40)
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.WHITE)
        }

        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(getString(R.string.dialog_add_new_group_title))
            .setView(input)
            .setPositiveButton(getString(R.string.btn_save)) { _, _ ->
                val name = CommonUtils.textOf(input)
                if (name.isNotEmpty()) {
                    // The "CUSTOM_" prefix sends later clicks to the options dialog. The star
                    // prefix is stored as part of the name, and display code strips it again.
                    val newGroup = LiveCategory("CUSTOM_${System.currentTimeMillis()}",
                        "⭐ " + name,
                        0)
                    // Reads from storage rather than from groupsList, which also holds the two
                    // fixed entries that must not be saved.
                    val currentList = getCustomGroups()
                    currentList.add(newGroup)
                    saveCustomGroups(currentList)

                    // Appended directly instead of calling loadGroupsList; this matches the stored
                    // order because new groups go at the end of both lists.
                    groupsList.add(newGroup)
                    adapter?.notifyDataSetChanged()
                    rvMyGroupsList.scrollToPosition(groupsList.size - 1)
                    Toast.makeText(this, getString(R.string.toast_group_created), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(getString(R.string.btn_cancel_dialog), null)
            .show()
    }

    private fun showGroupOptionsDialog(category: LiveCategory) {
        // Indexes 0, 1 and 2 match open, rename and delete in the when below, so reordering this
        // array means reordering those branches.
        val options = arrayOf<CharSequence>(getString(R.string.option_open), getString(R.string.option_rename), getString(R.string.option_delete))
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(category.category_name.replace("⭐ ", ""))
            .setItems(options) { _, which ->
                when (which) {
                    0 -> openManageChannels(category)
                    1 -> showRenameDialog(category)
                    2 -> showDeleteDialog(category)
                }
            }
            .show()
    }

    private fun showRenameDialog(category: LiveCategory) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            // The star prefix is removed for editing and added back when the new name is saved.
            setText(category.category_name.replace("⭐ ", ""))
            setPadding(40, 40, 40, 40)
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.WHITE)
        }

        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(getString(R.string.dialog_rename_group_title))
            .setView(input)
            .setPositiveButton(getString(R.string.btn_save)) { _, _ ->
                val newName = CommonUtils.textOf(input)
                if (newName.isNotEmpty()) {
                    val currentList = getCustomGroups()
                    val index = currentList.indexOfFirst { it.category_id == category.category_id }
                    if (index != -1) {
                        // copy keeps category_id, so channel lists and counts keyed by the id
                        // still apply after the rename.
                        currentList[index] = currentList[index].copy(category_name = "⭐ $newName")
                        saveCustomGroups(currentList)
                        if (currentSelectedGroup?.category_id == category.category_id) {
                            // Updates the remembered reference so the add buttons pass the new
                            // name to ManageGroupActivity.
                            currentSelectedGroup = currentList[index]
                        }
                        loadGroupsList()
                        Toast.makeText(this, getString(R.string.toast_renamed_successfully), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton(getString(R.string.btn_cancel_dialog), null)
            .show()
    }

    private fun showDeleteDialog(category: LiveCategory) {
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(getString(R.string.dialog_delete_group_title))
            .setMessage(getString(R.string.dialog_delete_group_message, category.category_name.replace("⭐ ", "")))
            .setPositiveButton(getString(R.string.btn_delete)) { _, _ ->
                val currentList = getCustomGroups()
                currentList.removeAll { it.category_id == category.category_id }
                saveCustomGroups(currentList)

                // Also removes the group's channel list, kept under "CHANNELS_<id>" in a separate
                // per-playlist file.
                val prefs = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_$playlistUniqueId", Context.MODE_PRIVATE)
                prefs.edit().remove("CHANNELS_${category.category_id}").apply()

                if (currentSelectedGroup?.category_id == category.category_id) {
                    currentSelectedGroup = null
                    btnAddChannelHeader.visibility = View.INVISIBLE
                    layoutRightEmptyState.visibility = View.INVISIBLE
                    // selectedPosition is a row index, so without this reset the red highlight
                    // would pass to whatever row moves into that slot after the removal.
                    adapter?.selectedPosition = -1
                }

                loadGroupsList()
                Toast.makeText(this, getString(R.string.toast_group_deleted), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(getString(R.string.btn_cancel_dialog), null)
            .show()
    }

    /**
     * The name passed on is the stored one, with its star prefix still attached.
     */
    private fun openManageChannels(category: LiveCategory) {
        val intent = Intent(this, ManageGroupActivity::class.java).apply {
            putExtra("GROUP_ID", category.category_id)
            putExtra("GROUP_NAME", category.category_name)
        }
        startActivity(intent)
    }

    /**
     * Reads channel counts through the activity for each row, so the context it is given must be a
     * MyGroupsActivity.
     */
    inner class MyGroupsAdapter(
        private val context: Context,
        private val items: List<LiveCategory>,
        private val onItemClick: (LiveCategory) -> Unit,
        private val onItemFocus: (LiveCategory) -> Unit
    ) : RecyclerView.Adapter<MyGroupsAdapter.ViewHolder>() {

        /**
         * Index of the last clicked row, drawn with red text; -1 means none, and the add entry is
         * never highlighted.
         */
        var selectedPosition = -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.live_item_category, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val category = items[position]

            holder.tvName.text = category.category_name.replace("⭐ ", "")

            if (category.category_id != "ADD_GROUP_ID") {
                // Reads preferences on every bind, so scrolling or a full change notification gets
                // fresh counts.
                val count = (context as MyGroupsActivity).getChannelCount(category.category_id)
                holder.tvCount?.text = count.toString()
                holder.tvCount?.visibility = View.VISIBLE
            } else {
                holder.tvCount?.visibility = View.GONE
            }

            holder.tvNumber?.visibility = View.GONE
            holder.imgLock?.visibility = View.GONE

            holder.itemView.isFocusable = true
            holder.itemView.isClickable = true

            // Both branches set the same background, so only the text color marks the selected
            // row.
            if (position == selectedPosition && category.category_id != "ADD_GROUP_ID") {
                holder.tvName.setTextColor(Color.parseColor("#FF0000"))
                holder.itemView.setBackgroundResource(R.drawable.live_bg_item_selected)
            } else {
                holder.tvName.setTextColor(Color.WHITE)
                holder.itemView.setBackgroundResource(R.drawable.live_bg_item_selected)
            }

            // Focus, not click, drives the right panel, so moving across rows with a D-pad keeps
            // it in step.
            holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.live_bg_golden_rounded_focus)
                    onItemFocus(category)
                } else {
                    v.setBackgroundResource(R.drawable.live_bg_item_selected)
                }
            }

            holder.itemView.setOnClickListener {
                if (category.category_id != "ADD_GROUP_ID") {
                    val prev = selectedPosition
                    // bindingAdapterPosition is read at click time because the captured position
                    // can be stale once rows are added or removed.
                    selectedPosition = holder.bindingAdapterPosition
                    notifyItemChanged(prev)
                    notifyItemChanged(selectedPosition)
                }
                // The highlight is updated before the callback, so any dialog opens with the row
                // already marked.
                onItemClick(category)
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * The optional views are nullable because findViewById returns null when a layout lacks
         * them, and the ?. calls above then skip them.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName: TextView = itemView.findViewById(R.id.tv_category_name)
            val tvCount: TextView? = itemView.findViewById(R.id.tv_category_count)
            val tvNumber: TextView? = itemView.findViewById(R.id.tv_category_number)
            val imgLock: ImageView? = itemView.findViewById(R.id.img_category_lock)
        }
    }
}
