/*
 * Shows a TV-style list of series groups: two fixed entries, one that adds a group and one for
 * favourites, followed by user-made custom groups kept as JSON in SharedPreferences. Every
 * preferences file name ends with a per-playlist id, so each playlist keeps its own groups and
 * counts. The adapter reports focus and clicks back through callbacks. Focus fills the right panel
 * and sets currentSelectedGroup, while a click dispatches on the id to a dialog or to
 * ManageSeriesGroupActivity. Create, rename and delete rewrite the stored list first and then
 * refresh the in-memory list, and onResume rebuilds everything from storage.
 */
package com.pelvavex.series

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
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

class MySeriesGroupsActivity : BaseActivity() {

    private lateinit var btnBack: LinearLayout
    private lateinit var btnAddSeriesHeader: TextView
    private lateinit var tvUsername: TextView
    private lateinit var rvMyGroupsList: RecyclerView
    
    private lateinit var layoutRightEmptyState: LinearLayout
    private lateinit var btnBigAddCenter: TextView

    /**
     * The adapter is handed this same list object, so it is only ever cleared and refilled in
     * place, never reassigned. Index 0 is the add entry, index 1 is favourites, and custom groups
     * start at index 2.
     */
    private val groupsList = mutableListOf<SeriesCategory>()
    /**
     * Becomes the suffix of every preferences file name used here, which keeps groups, favourites
     * and counts apart per playlist.
     */
    private var playlistUniqueId: String = "default"
    private var adapter: MySeriesGroupsAdapter? = null
    /**
     * Set when a row gains focus, not when it is clicked. Both add buttons act on this group and
     * do nothing while it is null.
     */
    private var currentSelectedGroup: SeriesCategory? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_groups)

        supportActionBar?.hide()

        val prefs = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
        playlistUniqueId = prefs.getString("SAVED_PLAYLIST_ID", "") ?: ""
        val url = prefs.getString("SAVED_PLAYLIST_URL", "") ?: ""

        if (playlistUniqueId.isEmpty()) {
            // With no saved id, the URL's hashCode is used as decimal text, which can carry a
            // leading minus sign since it is an Int. If the URL is also empty, every such playlist
            // shares "default".
            playlistUniqueId = if (url.isNotEmpty()) url.hashCode().toString() else "default"
        }

        // getQueryParameter throws on a non-hierarchical URI, so the catch and the null case both
        // fall back to "User".
        val username = try {
            Uri.parse(url).getQueryParameter("username") ?: "User"
        } catch (e: Exception) { "User" }

        // initViews has to run first because the listeners are attached to lateinit views that it
        // assigns.
        initViews(username)
        setupListeners()
    }

    private fun initViews(username: String) {
        btnBack = findViewById(R.id.btn_back_my_groups)
        btnAddSeriesHeader = findViewById(R.id.btn_add_channel_header) 
        tvUsername = findViewById(R.id.tv_username)
        rvMyGroupsList = findViewById(R.id.rv_my_groups_list)
        
        layoutRightEmptyState = findViewById(R.id.layout_right_empty_state)
        btnBigAddCenter = findViewById(R.id.btn_big_add_center)

        tvUsername.text = username
        btnAddSeriesHeader.text = getString(R.string.add_group)
        
        // The right panel stays hidden until a group gets focus
        btnAddSeriesHeader.visibility = View.INVISIBLE
        layoutRightEmptyState.visibility = View.INVISIBLE
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        btnBack.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            view.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else android.R.color.transparent)
        }

        btnBigAddCenter.setOnClickListener {
            currentSelectedGroup?.let { openManageSeries(it) }
        }
        btnBigAddCenter.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            view.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected)
        }

        btnAddSeriesHeader.setOnClickListener {
            currentSelectedGroup?.let { openManageSeries(it) }
        }
        btnAddSeriesHeader.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            view.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected)
        }
    }

    /**
     * Rebuilds groupsList from the two fixed entries plus the stored custom groups. The adapter is
     * created and attached only on the first call; later calls only notify it, because it already
     * holds a reference to groupsList.
     */
    private fun loadGroupsList() {
        groupsList.clear()
        groupsList.add(SeriesCategory("ADD_GROUP_ID", getString(R.string.add_group), 0, 0))
        groupsList.add(SeriesCategory("FAV_SERIES_ID", getString(R.string.category_favorite_series), 0, 0))
        groupsList.addAll(getCustomGroups())

        if (adapter == null) {
            adapter = MySeriesGroupsAdapter(
                this,
                groupsList,
                onItemClick = { category -> 
                    this.handleGroupClick(category)
                },
                onItemFocus = { category ->
                    this.updateRightPanel(category)
                }
            )
            rvMyGroupsList.layoutManager = LinearLayoutManager(this)
            rvMyGroupsList.adapter = adapter
            // Lets the rows take D-pad focus before the RecyclerView itself, so focusing a row
            // triggers onItemFocus.
            rvMyGroupsList.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Dispatch goes by id: the add entry opens the create dialog, favourites open directly, and
     * ids starting with "CUSTOM_" get the options menu. Any other id is ignored.
     */
    private fun handleGroupClick(category: SeriesCategory) {
        when {
            category.category_id == "ADD_GROUP_ID" -> showAddGroupDialog()
            category.category_id == "FAV_SERIES_ID" -> openManageSeries(category)
            category.category_id.startsWith("CUSTOM_") -> showGroupOptionsDialog(category)
        }
    }

    private fun updateRightPanel(category: SeriesCategory) {
        // Focusing the add entry hides the panel but leaves currentSelectedGroup as it was, so it
        // still points at the last real group.
        if (category.category_id == "ADD_GROUP_ID") { 
            btnAddSeriesHeader.visibility = View.INVISIBLE
            layoutRightEmptyState.visibility = View.INVISIBLE 
        } else {
            currentSelectedGroup = category
            btnAddSeriesHeader.visibility = View.VISIBLE
            layoutRightEmptyState.visibility = View.VISIBLE

            // For example, a stored count of 3 gives the manage_channels text followed by " (3)",
            // while 0 shows just "+".
            val count = getSeriesCount(category.category_id)
            if (count > 0) {
                btnBigAddCenter.text = this.getString(R.string.manage_channels) + " ($count)"
            } else {
                btnBigAddCenter.text = "+"
            }
        }
    }

    /**
     * Public because the adapter calls it through its context. Favourites are counted by parsing
     * the stored JSON array, so a missing key reads as "[]" and gives 0. Every other id reads a
     * stored int under "COUNT_<id>", which also defaults to 0.
     */
    fun getSeriesCount(categoryId: String): Int {
        if (categoryId == "FAV_SERIES_ID") {
            val prefs = getSharedPreferences("TVPLUSPRO_FAV_SERIES_$playlistUniqueId", Context.MODE_PRIVATE)
            val json = prefs.getString("FAV_SERIES", "[]")
            val type = object : TypeToken<MutableList<Any>>() {}.type
            val list: MutableList<Any> = Gson().fromJson(json, type) ?: mutableListOf()
            return list.size
        } else {
            val prefs = getSharedPreferences("TVPLUSPRO_COUNTS_SERIES_$playlistUniqueId", Context.MODE_PRIVATE)
            return prefs.getInt("COUNT_$categoryId", 0)
        }
    }

    /**
     * The name is passed as stored, so custom groups keep their star prefix in GROUP_NAME.
     */
    private fun openManageSeries(category: SeriesCategory) {
        val intent = Intent(this, ManageSeriesGroupActivity::class.java)
        intent.putExtra("GROUP_ID", category.category_id)
        intent.putExtra("GROUP_NAME", category.category_name)
        startActivity(intent)
    }

    /**
     * Returns a freshly parsed mutable list on each call. Callers change that copy and hand it to
     * saveCustomGroups.
     */
    private fun getCustomGroups(): MutableList<SeriesCategory> {
        val prefs = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_SERIES_$playlistUniqueId", Context.MODE_PRIVATE)
        val json = prefs.getString("GROUPS", "[]")
        val type = object : TypeToken<MutableList<SeriesCategory>>() {}.type
        return Gson().fromJson(json, type) ?: mutableListOf()
    }

    private fun saveCustomGroups(list: List<SeriesCategory>) {
        val prefs = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_SERIES_$playlistUniqueId", Context.MODE_PRIVATE)
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next getCustomGroups call already sees the new list.
        prefs.edit().putString("GROUPS", Gson().toJson(list)).apply()
    }

    private fun showAddGroupDialog() {
        val inputEditText = EditText(this)
        inputEditText.inputType = android.text.InputType.TYPE_CLASS_TEXT
        inputEditText.hint = this.getString(R.string.hint_enter_group_name)
        inputEditText.setPadding(40, 40, 40, 40)
        inputEditText.setTextColor(Color.BLACK)
        inputEditText.setBackgroundColor(Color.WHITE)

        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(this.getString(R.string.dialog_add_new_group_title))
            .setView(inputEditText)
            .setPositiveButton(this.getString(R.string.btn_save)) { _, _ ->
                val groupName = inputEditText.text.toString().trim()
                if (groupName.isNotEmpty()) {
                    val newGroup = SeriesCategory(
                        "CUSTOM_${System.currentTimeMillis()}",
                        "\u2b50 $groupName", // Տեղադրեցինք ⭐-ը սկզբում
                        0,
                        0
                    )
                    val customList = getCustomGroups()
                    customList.add(newGroup)
                    saveCustomGroups(customList)
                    // Appending directly keeps the same order as a full reload would give, since
                    // custom groups always follow the two fixed entries.
                    groupsList.add(newGroup)
                    // The adapter is already set by the time this runs, because the dialog can
                    // only be reached by clicking a row it created.
                    adapter!!.notifyDataSetChanged()
                    rvMyGroupsList.scrollToPosition(groupsList.size - 1)
                    Toast.makeText(this, this.getString(R.string.toast_group_created), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(this.getString(R.string.btn_cancel_dialog), null)
            .show()
    }

    private fun showGroupOptionsDialog(category: SeriesCategory) {
        val options = arrayOf<CharSequence>(
            this.getString(R.string.option_open),
            this.getString(R.string.option_rename),
            this.getString(R.string.option_delete)
        )
        // The index passed as which follows the order of options: 0 opens the group, 1 renames it,
        // 2 deletes it.
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(category.category_name.replace("\u2b50 ", ""))
            .setItems(options) { _, which ->
                when (which) {
                    0 -> openManageSeries(category)
                    1 -> showRenameDialog(category)
                    2 -> showDeleteDialog(category)
                }
            }
            .show()
    }

    private fun showRenameDialog(category: SeriesCategory) {
        val inputEditText = EditText(this)
        inputEditText.inputType = android.text.InputType.TYPE_CLASS_TEXT
        inputEditText.setText(category.category_name.replace("\u2b50 ", ""))
        inputEditText.setPadding(40, 40, 40, 40)
        inputEditText.setTextColor(Color.BLACK)
        inputEditText.setBackgroundColor(Color.WHITE)

        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(this.getString(R.string.dialog_rename_group_title))
            .setView(inputEditText)
            .setPositiveButton(this.getString(R.string.btn_save)) { _, _ ->
                val newName = inputEditText.text.toString().trim()
                if (newName.isNotEmpty()) {
                    val customList = getCustomGroups()
                    // The group is looked up by id in freshly read storage. If it is no longer
                    // stored, index is -1 and nothing is saved or reloaded.
                    val index = customList.indexOfFirst { it.category_id == category.category_id }
                    if (index != -1) {
                        // copy keeps the id and the other fields and replaces only the name,
                        // re-adding the star prefix that was stripped for editing.
                        customList[index] = customList[index].copy(category_name = "\u2b50 $newName")
                        saveCustomGroups(customList)
                        // Keeps the panel's target in step so the add buttons pass the new name to
                        // ManageSeriesGroupActivity.
                        if (currentSelectedGroup?.category_id == category.category_id) {
                            currentSelectedGroup = customList[index]
                        }
                        loadGroupsList()
                        Toast.makeText(this, this.getString(R.string.toast_renamed_successfully), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton(this.getString(R.string.btn_cancel_dialog), null)
            .show()
    }

    private fun showDeleteDialog(category: SeriesCategory) {
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(this.getString(R.string.dialog_delete_group_title))
            .setMessage(this.getString(R.string.dialog_delete_group_message, category.category_name.replace("\u2b50 ", "")))
            .setPositiveButton(this.getString(R.string.btn_delete)) { _, _ ->
                val customList = getCustomGroups()
                // Removes every entry with this id, then deletes the group's stored series list
                // from a separate preferences file under "CHANNELS_<id>".
                customList.removeAll { it.category_id == category.category_id }
                saveCustomGroups(customList)
                getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_SERIES_$playlistUniqueId", Context.MODE_PRIVATE)
                    .edit().remove("CHANNELS_${category.category_id}").apply()
                if (currentSelectedGroup?.category_id == category.category_id) {
                    currentSelectedGroup = null
                    btnAddSeriesHeader.visibility = View.INVISIBLE
                    layoutRightEmptyState.visibility = View.INVISIBLE
                    // Clears the highlight index. Without this, after the reload a different row
                    // that moves into the deleted position would be drawn as selected.
                    adapter?.selectedPosition = -1
                }
                loadGroupsList()
                Toast.makeText(this, this.getString(R.string.toast_group_deleted), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(this.getString(R.string.btn_cancel_dialog), null)
            .show()
    }

    /**
     * Runs on first start and on each return from another activity, re-reading groups and counts
     * from storage. The panel is refreshed from currentSelectedGroup because no row may have
     * regained focus.
     */
    override fun onResume() {
        super.onResume()
        loadGroupsList()
        currentSelectedGroup?.let { updateRightPanel(it) }
    }

    /**
     * Shares the activity's list rather than copying it. The context must be a
     * MySeriesGroupsActivity, because binding casts it to read counts.
     */
    class MySeriesGroupsAdapter(
        private val context: Context,
        private val items: List<SeriesCategory>,
        private val onItemClick: (SeriesCategory) -> Unit,
        private val onItemFocus: (SeriesCategory) -> Unit
    ) : RecyclerView.Adapter<MySeriesGroupsAdapter.ViewHolder>() {

        /**
         * -1 means no row is highlighted. The value is changed by clicks here and reset by the
         * activity on delete.
         */
        var selectedPosition = -1 

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.live_item_category, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val category = items[position]
            holder.tvName.text = category.category_name.replace("\u2b50 ", "")

            if (category.category_id != "ADD_GROUP_ID") {
                // The count is read from preferences on every bind, so notifyDataSetChanged picks
                // up counts changed elsewhere.
                val count = (context as MySeriesGroupsActivity).getSeriesCount(category.category_id)
                holder.tvCount?.text = "$count"
                holder.tvCount?.visibility = View.VISIBLE
            } else {
                holder.tvCount?.visibility = View.GONE
            }

            holder.tvNumber?.visibility = View.GONE
            holder.imgLock?.visibility = View.GONE

            holder.itemView.isFocusable = true
            holder.itemView.isClickable = true

            // Both branches set the same background, so a selected row differs from the others
            // only by its red text. The add entry is never shown as selected.
            if (position == selectedPosition && category.category_id != "ADD_GROUP_ID") {
                holder.tvName.setTextColor(Color.parseColor("#FF0000")) 
                holder.itemView.setBackgroundResource(R.drawable.live_bg_item_selected)
            } else {
                holder.tvName.setTextColor(Color.WHITE) 
                holder.itemView.setBackgroundResource(R.drawable.live_bg_item_selected) 
            }

            // The listener is set again on every bind because holders are recycled and it has to
            // capture this row's category.
            holder.itemView.onFocusChangeListener = android.view.View.OnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    view.setBackgroundResource(R.drawable.live_bg_golden_rounded_focus)
                    onItemFocus(category)
                } else {
                    view.setBackgroundResource(R.drawable.live_bg_item_selected)
                }
            }

            holder.itemView.setOnClickListener {
                if (category.category_id != "ADD_GROUP_ID") {
                    val oldPosition = selectedPosition
                    // bindingAdapterPosition is used instead of the bound position, which may be
                    // stale by the time of the click. The old and new rows are both rebound so the
                    // red text moves.
                    selectedPosition = holder.bindingAdapterPosition

                    notifyItemChanged(oldPosition)
                    notifyItemChanged(selectedPosition)
                }
                // Runs for every row, the add entry included, after any change to the highlight.
                onItemClick(category)
            }
        }

        override fun getItemCount(): Int = items.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName: TextView = itemView.findViewById(R.id.tv_category_name)
            /**
             * These lookups are nullable and used with safe calls, so the row layout may leave out
             * these views.
             */
            val tvCount: TextView? = itemView.findViewById(R.id.tv_category_count)
            val tvNumber: TextView? = itemView.findViewById(R.id.tv_category_number)
            val imgLock: ImageView? = itemView.findViewById(R.id.img_category_lock)
        }
    }
}
