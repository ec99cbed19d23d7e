/*
 * Shows a two-pane screen of movie groups for the current playlist: a list on the left with a
 * fixed add entry, a favorites entry and user-made groups, and a panel on the right for the group
 * last focused. Custom groups are kept as a JSON list in shared preferences whose file name ends
 * with the playlist id set in onCreate, so that id must be resolved before any load or save.
 * onResume rebuilds the list from storage, and the adapter sends focus to updateRightPanel and
 * clicks to handleGroupClick. Clicks open ManageMovieGroupActivity or show add, rename and delete
 * dialogs that write storage and then reload the list.
 */
package com.pelvavex.movies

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

class MyMovieGroupsActivity : BaseActivity() {

    private lateinit var btnBack: LinearLayout
    private lateinit var btnAddMovieHeader: TextView
    private lateinit var tvUsername: TextView
    private lateinit var rvMyGroupsList: RecyclerView

    private lateinit var layoutRightEmptyState: LinearLayout
    private lateinit var btnBigAddCenter: TextView

    /**
     * Suffix of every preference file this screen reads or writes; onCreate replaces it with the
     * saved id, or a hash of the playlist URL, or "default" again when both are empty.
     */
    private var playlistUniqueId: String = "default"
    /**
     * Handed to the adapter by reference, so it is cleared and refilled in place rather than
     * reassigned; after a load, index 0 is the add entry and index 1 is favorites.
     */
    private var groupsList = mutableListOf<VodCategoryModel>()
    private lateinit var adapter: MyMovieGroupsAdapter
    /**
     * Last group shown in the right panel, never the add entry; both add buttons act on it and do
     * nothing while it is null.
     */
    private var currentSelectedGroup: VodCategoryModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_groups)

        supportActionBar?.hide()

        val prefs = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
        playlistUniqueId = prefs.getString("SAVED_PLAYLIST_ID", "") ?: ""
        val playlistUrl = prefs.getString("SAVED_PLAYLIST_URL", "") ?: ""

        // Without a saved playlist id, derive one from the playlist URL
        if (playlistUniqueId.isEmpty()) {
            // The hash is String.hashCode written in decimal and may start with a minus sign; the
            // same URL always gives the same id, so stored groups are found again on later
            // launches.
            playlistUniqueId = if (playlistUrl.isNotEmpty()) playlistUrl.hashCode().toString() else "default"
        }

        var username = "User"
        // getQueryParameter throws on opaque URIs, and the catch keeps "User"; an empty URL has no
        // such parameter and also ends with "User".
        try { username = Uri.parse(playlistUrl).getQueryParameter("username") ?: "User" } catch (_: Exception) {}

        // Views must be looked up before setupListeners attaches handlers to them, or the lateinit
        // fields would throw.
        initViews(username)
        setupListeners()
    }

    override fun onResume() {
        super.onResume()
        // Also runs on first start, which is where the adapter gets created; on return from
        // ManageMovieGroupActivity the counts may have changed, so the list and panel are redrawn.
        loadGroupsList()
        currentSelectedGroup?.let { updateRightPanel(it) }
    }

    private fun initViews(username: String) {
        btnBack = findViewById(R.id.btn_back_my_groups)
        btnAddMovieHeader = findViewById(R.id.btn_add_channel_header)
        tvUsername = findViewById(R.id.tv_username)
        rvMyGroupsList = findViewById(R.id.rv_my_groups_list)
        layoutRightEmptyState = findViewById(R.id.layout_right_empty_state)
        btnBigAddCenter = findViewById(R.id.btn_big_add_center)

        tvUsername.text = username
        btnAddMovieHeader.text = getString(R.string.add_group)
        // Both right-side controls stay hidden until a real group gains focus.
        btnAddMovieHeader.visibility = View.INVISIBLE
        layoutRightEmptyState.visibility = View.INVISIBLE
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        btnBack.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else android.R.color.transparent)
        }
        btnBigAddCenter.setOnClickListener { currentSelectedGroup?.let { openManageMovies(it) } }
        btnBigAddCenter.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected)
        }
        btnAddMovieHeader.setOnClickListener { currentSelectedGroup?.let { openManageMovies(it) } }
        btnAddMovieHeader.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected)
        }
    }

    private fun updateRightPanel(category: VodCategoryModel) {
        // Focusing the add entry hides the panel but leaves currentSelectedGroup as it was.
        if (category.category_id == "ADD_GROUP_ID") {
            btnAddMovieHeader.visibility = View.INVISIBLE
            layoutRightEmptyState.visibility = View.INVISIBLE
            return
        }

        currentSelectedGroup = category
        btnAddMovieHeader.visibility = View.VISIBLE
        layoutRightEmptyState.visibility = View.VISIBLE

        // Example: favorites holding 3 entries shows the manage label followed by " (3)", while a
        // group whose count is 0 shows only "+".
        val movieCount = getMovieCount(category.category_id)
        if (movieCount > 0) {
            btnBigAddCenter.text = getString(R.string.manage_channels) + " (" + movieCount + ")"
        } else {
            btnBigAddCenter.text = "+"
        }
    }

    private fun loadGroupsList() {
        groupsList.clear()
        // The fixed ids of these two entries are what handleGroupClick, updateRightPanel and the
        // adapter check for.
        groupsList.add(VodCategoryModel("ADD_GROUP_ID", getString(R.string.add_group), 0))
        groupsList.add(VodCategoryModel("FAV_MOVIES_ID", getString(R.string.favorite), 0))
        val customGroups = getCustomGroups()
        groupsList.addAll(customGroups)

        // The first call builds the adapter over groupsList; later calls reuse it, since the same
        // list object was refilled.
        if (!::adapter.isInitialized) {
            adapter = MyMovieGroupsAdapter(
                context = this,
                items = groupsList,
                onItemClick = { category -> handleGroupClick(category) },
                onItemFocus = { category -> updateRightPanel(category) }
            )
            rvMyGroupsList.layoutManager = LinearLayoutManager(this)
            rvMyGroupsList.adapter = adapter
            rvMyGroupsList.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        } else {
            adapter.notifyDataSetChanged()
        }
    }

    private fun handleGroupClick(category: VodCategoryModel) {
        if (category.category_id == "ADD_GROUP_ID") {
            showAddGroupDialog()
        } else if (category.category_id == "FAV_MOVIES_ID") {
            openManageMovies(category)
        } else if (category.category_id.startsWith("CUSTOM_")) {
            showGroupOptionsDialog(category)
        }
    }

    private fun openManageMovies(category: VodCategoryModel) {
        val intent = Intent(this, ManageMovieGroupActivity::class.java).apply {
            putExtra("GROUP_ID", category.category_id)
            // Custom group names are passed with their star prefix still attached.
            putExtra("GROUP_NAME", category.category_name)
        }
        startActivity(intent)
    }

    private fun showGroupOptionsDialog(category: VodCategoryModel) {
        val options = arrayOf<CharSequence>(getString(R.string.option_open), getString(R.string.option_rename), getString(R.string.option_delete))
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(category.category_name?.replace("⭐ ", "") ?: "")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> openManageMovies(category)
                    1 -> showRenameDialog(category)
                    2 -> showDeleteDialog(category)
                }
            }
            .show()
    }

    private fun showRenameDialog(category: VodCategoryModel) {
        val editText = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(category.category_name?.replace("⭐ ", "") ?: "")
            setPadding(40, 40, 40, 40)
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.WHITE)
        }

        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(getString(R.string.dialog_rename_group_title))
            .setView(editText)
            .setPositiveButton(getString(R.string.btn_save)) { _, _ ->
                val newName = editText.text.toString().trim()
                // A blank name is ignored and the dialog still closes without saving.
                if (newName.isNotEmpty()) {
                    // Storage is re-read instead of using groupsList; if the id is no longer
                    // stored, nothing is saved and no toast appears.
                    val list = getCustomGroups()
                    val index = list.indexOfFirst { it.category_id == category.category_id }
                    if (index != -1) {
                        // copy keeps the id and other fields; the star prefix is added back
                        // because stored names carry it.
                        val updatedCategory = list[index].copy(category_name = "⭐ $newName")
                        list[index] = updatedCategory
                        saveCustomGroups(list)

                        if (currentSelectedGroup?.category_id == category.category_id) {
                            // Keeps the panel's group in step with the new name, which the add
                            // buttons pass on to ManageMovieGroupActivity.
                            currentSelectedGroup = updatedCategory
                        }
                        loadGroupsList()
                        Toast.makeText(this, getString(R.string.toast_renamed_successfully), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton(getString(R.string.btn_cancel_dialog), null)
            .show()
    }

    private fun showDeleteDialog(category: VodCategoryModel) {
        val cleanName = category.category_name?.replace("⭐ ", "") ?: ""
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(getString(R.string.dialog_delete_group_title))
            .setMessage(getString(R.string.dialog_delete_group_message, cleanName))
            .setPositiveButton(getString(R.string.btn_delete)) { _, _ ->
                val list = getCustomGroups()
                // Every stored entry with this id is removed, not only the first.
                list.removeAll { it.category_id == category.category_id }
                saveCustomGroups(list)

                // Remove the movies stored for this group
                getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE)
                    .edit().remove("CHANNELS_${category.category_id}").apply()

                // If the deleted group was in the panel, the panel is hidden and both add buttons
                // stop acting.
                if (currentSelectedGroup?.category_id == category.category_id) {
                    currentSelectedGroup = null
                    btnAddMovieHeader.visibility = View.INVISIBLE
                    layoutRightEmptyState.visibility = View.INVISIBLE
                    // Clears the highlighted index so no row stays marked after the list shrinks.
                    if (::adapter.isInitialized) adapter.selectedPosition = -1
                }
                loadGroupsList()
                Toast.makeText(this, getString(R.string.toast_group_deleted), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(getString(R.string.btn_cancel_dialog), null)
            .show()
    }

    private fun showAddGroupDialog() {
        val editText = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            hint = getString(R.string.hint_enter_group_name)
            setPadding(40, 40, 40, 40)
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.WHITE)
        }

        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(getString(R.string.dialog_add_new_group_title))
            .setView(editText)
            .setPositiveButton(getString(R.string.btn_save)) { _, _ ->
                val name = editText.text.toString().trim()
                if (name.isNotEmpty()) {
                    // The id is "CUSTOM_" plus the current time in milliseconds, which marks it as
                    // custom for handleGroupClick.
                    val newCategory = VodCategoryModel("CUSTOM_${System.currentTimeMillis()}", "⭐ $name", 0)
                    val list = getCustomGroups()
                    list.add(newCategory)
                    saveCustomGroups(list)

                    // Appends to the shown list directly instead of reloading; the adapter already
                    // exists because onResume ran before any row could be clicked.
                    groupsList.add(newCategory)
                    adapter.notifyDataSetChanged()
                    // Moves the list to the new row, which is always last.
                    rvMyGroupsList.scrollToPosition(groupsList.size - 1)
                    Toast.makeText(this, getString(R.string.toast_group_created), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(getString(R.string.btn_cancel_dialog), null)
            .show()
    }

    private fun getCustomGroups(): MutableList<VodCategoryModel> {
        val prefs = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE)
        // A missing key gives "[]", an empty list; a null result from Gson also falls back to an
        // empty list.
        val json = prefs.getString("GROUPS", "[]")
        val type = object : TypeToken<MutableList<VodCategoryModel>>() {}.type
        return Gson().fromJson(json, type) ?: mutableListOf()
    }

    private fun saveCustomGroups(list: MutableList<VodCategoryModel>) {
        val prefs = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE)
        // apply writes to disk in the background, but the next getSharedPreferences read in this
        // process already sees the new value.
        prefs.edit().putString("GROUPS", Gson().toJson(list)).apply()
    }

    /**
     * Public because the adapter calls it through its context; it reads preferences on each call,
     * including once for every row bound.
     */
    fun getMovieCount(categoryId: String): Int {
        if (categoryId == "FAV_MOVIES_ID") {
            val prefs = getSharedPreferences("TVPLUSPRO_FAV_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE)
            val json = prefs.getString("FAV_MOVIES", "[]")
            // Entries are parsed as Any since only the size is needed.
            val type = object : TypeToken<MutableList<Any>>() {}.type
            val list: MutableList<Any> = Gson().fromJson(json, type) ?: mutableListOf()
            return list.size
        }
        val prefs = getSharedPreferences("TVPLUSPRO_COUNTS_MOVIES_$playlistUniqueId", Context.MODE_PRIVATE)
        // Any other id reads an int stored under "COUNT_" plus the id; a missing key gives 0, and
        // this class never writes it.
        return prefs.getInt("COUNT_$categoryId", 0)
    }

    /**
     * Binds group rows and forwards focus and clicks to the two callbacks it is given; items is
     * the activity's own list, so changes there show after a notify call.
     */
    class MyMovieGroupsAdapter(
        private val context: Context,
        private val items: List<VodCategoryModel>,
        private val onItemClick: (VodCategoryModel) -> Unit,
        private val onItemFocus: (VodCategoryModel) -> Unit
    ) : RecyclerView.Adapter<MyMovieGroupsAdapter.ViewHolder>() {

        /**
         * -1 means no row is highlighted.
         */
        var selectedPosition = -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.live_item_category, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvName.text = item.category_name?.replace("⭐ ", "") ?: ""

            if (item.category_id != "ADD_GROUP_ID") {
                // Requires the context to be MyMovieGroupsActivity; any other context throws
                // ClassCastException here.
                val count = (context as MyMovieGroupsActivity).getMovieCount(item.category_id)
                // The count, number and lock views may be missing from the layout, in which case
                // these calls are skipped.
                holder.tvCount?.text = count.toString()
                holder.tvCount?.visibility = View.VISIBLE
            } else {
                holder.tvCount?.visibility = View.GONE
            }

            holder.tvNumber?.visibility = View.GONE
            holder.imgLock?.visibility = View.GONE

            holder.itemView.isFocusable = true
            holder.itemView.isClickable = true

            // Only the highlighted non-add row gets red text; every other row is reset to white,
            // since recycled holders keep their last colors.
            if (position == selectedPosition && item.category_id != "ADD_GROUP_ID") {
                holder.tvName.setTextColor(Color.RED)
                holder.itemView.setBackgroundResource(R.drawable.live_bg_item_selected)
            } else {
                holder.tvName.setTextColor(Color.WHITE)
                holder.itemView.setBackgroundResource(R.drawable.live_bg_item_selected)
            }

            // Set again on every bind, so the captured item always matches the row now shown in
            // this holder.
            holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_golden_rounded_focus else R.drawable.live_bg_item_selected)
                // Focus alone, without a click, updates the right panel.
                if (hasFocus) onItemFocus(item)
            }

            holder.itemView.setOnClickListener {
                if (item.category_id != "ADD_GROUP_ID") {
                    val previousSelection = selectedPosition
                    // The holder's current position is used rather than the captured one because
                    // rows can move; both the old and the new rows are redrawn to move the
                    // highlight.
                    selectedPosition = holder.bindingAdapterPosition
                    notifyItemChanged(previousSelection)
                    notifyItemChanged(selectedPosition)
                }
                // Every click is forwarded, the add entry included, even though only other rows
                // change the highlight.
                onItemClick(item)
            }
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName: TextView = itemView.findViewById(R.id.tv_category_name)
            /**
             * Nullable because findViewById returns null when the inflated layout lacks that id;
             * only the name view is treated as required.
             */
            val tvCount: TextView? = itemView.findViewById(R.id.tv_category_count)
            val tvNumber: TextView? = itemView.findViewById(R.id.tv_category_number)
            val imgLock: ImageView? = itemView.findViewById(R.id.img_category_lock)
        }
    }
}
