package com.pelvavex.live

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelvavex.R
import com.pelvavex.settings.BaseActivity
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.StringExt

class LiveActivity : BaseActivity() {
    private var activeDialog: Dialog? = null
    lateinit var categoryAdapter: CategoryLiveAdapter
    private lateinit var etSearch: EditText
    private var isViewingFavorites = false
    private var categoriesList: MutableList<LiveCategory> = ArrayList()
    private var currentDisplayedChannels: MutableList<LiveChannel> = ArrayList()
    private val categoryChannelCountsCache = HashMap<String, Int>()
    private var currentCategoryId = ""
    private var playlistUniqueId = "default"

    private fun showCategoryBottomDialog(category: LiveCategory) {
        // Only one options dialog is kept open at a time; the previous one is closed before this
        // one replaces it in activeDialog.
        activeDialog?.dismiss()
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
        this.activeDialog = dialog

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = layoutInflater.inflate(R.layout.live_dialog_item_options, null)
        dialog.setContentView(view)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setDimAmount(0.3f)

        val tvTitle = view.findViewById<TextView>(R.id.tv_options_title)
        val recyclerOptions = view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_item_options)
        // The "⭐ " display prefix is stripped so the title shows the bare category name.
        tvTitle.text = category.category_name.replace("⭐ ", "")

        val optionsList = mutableListOf<DialogOption>()
        optionsList.add(DialogOption(R.drawable.a_ic_play, "Ver canales de la categoría", {
            dialog.dismiss()
            // The favorites flag follows the category id, so opening the favorites entry switches
            // the screen into favorites mode.
            isViewingFavorites = category.category_id == "FAV_LIVE_ID"
            currentCategoryId = category.category_id
            fetchChannelsForCategoryAPI(category.category_id, autoPlayFirst = false)
        }))

        val isFavoritesGroup = category.category_id == "FAV_LIVE_ID"
        val isCustomGroup = category.category_id.startsWith("CUSTOM_")
        // A mutable copy is taken when the dialog opens; the lock option below edits this copy and
        // saves it whole.
        val lockedCategories = StringExt.getLockedCategoriesCachedFor(this, "LOCKED_CATEGORIES_LIVE", playlistUniqueId).toMutableList()
        val isLocked = lockedCategories.contains(category.category_id)

        if (isFavoritesGroup) {
            optionsList.add(DialogOption(R.drawable.a_ic_delete, "Limpiar Favoritos", {
                dialog.dismiss()
                AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(getString(R.string.dialog_clear_fav_title)).setMessage(getString(R.string.dialog_clear_fav_message))
                    .setPositiveButton(getString(R.string.btn_clear)) { _, _ ->
                        getSharedPreferences("TVPLUSPRO_FAVORITES_LIVE_${playlistUniqueId}", MODE_PRIVATE).edit().putString("LIVE_IDS", "{}").apply()
                        runOnUiThread {
                            // The in-memory favorites cache is reset to the same empty state as
                            // the stored list so both agree.
                            getSharedPreferences("TVPLUSPRO_MEMORY_CACHE", MODE_PRIVATE).edit { putString("favorites_cached_db", "{}"); putStringSet("favorites_cached_set", mutableSetOf()) }
                            // If favorites are on screen, the grid is emptied and the view falls
                            // back to the ALL_LIVE_ID category.
                            if (currentCategoryId == "FAV_LIVE_ID") { currentDisplayedChannels.clear(); updateChannelGrid(currentDisplayedChannels); isViewingFavorites = false; fetchChannelsForCategoryAPI("ALL_LIVE_ID") }
                            Toast.makeText(this@LiveActivity, getString(R.string.toast_favorites_cleared), Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton(getString(R.string.btn_cancel_dialog), null).show()
            }))
        } else {
            if (!isCustomGroup) {
                // This only decides whether the option is shown; the real lower bound is checked
                // against firstRealIndex when it runs.
                val canMoveUp = categoriesList.indexOf(category) > 3
                if (canMoveUp) {
                    optionsList.add(DialogOption(R.drawable.a_ic_arrow_up, getString(R.string.item_option_sort), {
                        dialog.dismiss(); val idx = categoriesList.indexOf(category)
                        // Scanning from the end finds the last fixed entry (ALL, FAV, ADD_GROUP or
                        // CUSTOM_*). Regular categories start just after it, so a regular category
                        // is never swapped above a fixed one.
                        var firstRealIndex = 0; for (i in categoriesList.indices.reversed()) { val cid = categoriesList[i].category_id; if (cid in arrayOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID") || cid.startsWith("CUSTOM_")) { firstRealIndex = i + 1; break } }
                        if (idx > firstRealIndex) {
                            Collections.swap(categoriesList, idx, idx - 1)
                            // Regular categories are renumbered 1..n in list order, skipping fixed
                            // and custom entries. For example, with ALL and FAV first, the next
                            // three categories get orders 1, 2 and 3.
                            var counter = 1; for (i in categoriesList.indices) { val cid = categoriesList[i].category_id; if (cid !in arrayOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID") && !cid.startsWith("CUSTOM_")) { categoriesList[i] = categoriesList[i].copy(_custom_order = counter); counter++ } }
                            categoryAdapter.updateData(categoriesList.toList()); saveCategoryCustomOrder(categoriesList)
                        }
                    }))
                }
                val canMoveDown = categoriesList.indexOf(category) < categoriesList.size - 1
                if (canMoveDown) {
                    optionsList.add(DialogOption(R.drawable.a_ic_arrow_down, getString(R.string.item_option_sort), {
                        dialog.dismiss(); val idx = categoriesList.indexOf(category)
                        // This is -1 when there are no fixed entries, so every found category
                        // passes the first check below.
                        val lastFixedIndex = categoriesList.indexOfLast { it.category_id in listOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID") || it.category_id.startsWith("CUSTOM_") }
                        // A fixed entry sits at or before lastFixedIndex and fails this check, so
                        // only regular categories move down, and never past the end.
                        if (idx > lastFixedIndex && idx < categoriesList.size - 1) {
                            Collections.swap(categoriesList, idx, idx + 1)
                            var counter = 1; for (i in categoriesList.indices) { val cid = categoriesList[i].category_id; if (cid !in listOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID") && !cid.startsWith("CUSTOM_")) { categoriesList[i] = categoriesList[i].copy(_custom_order = counter); counter++ } }
                            categoryAdapter.updateData(categoriesList.toList()); saveCategoryCustomOrder(categoriesList)
                        }
                    }))
                }
            }

            optionsList.add(DialogOption(R.drawable.a_ic_edit, getString(R.string.item_option_rename), {
                dialog.dismiss(); val editText = EditText(this); val cleanTitle = category.category_name.replace("⭐ ", ""); editText.setText(cleanTitle)
                AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(getString(R.string.dialog_rename_category)).setView(editText)
                    .setPositiveButton(getString(R.string.btn_save)) { _, _ ->
                        val newName = editText.text.toString().trim()
                        // Blank or whitespace-only names are ignored and nothing is saved.
                        if (newName.isNotEmpty()) {
                            if (isCustomGroup) {
                                val groupsList = getCustomGroups().toMutableList(); val idx = groupsList.indexOfFirst { it.category_id == category.category_id }
                                if (idx != -1) { groupsList[idx] = groupsList[idx].copy(category_name = newName); saveCustomGroups(groupsList) }
                            } else {
                                // Regular categories keep their original data; the new name is
                                // stored per playlist under "CAT_" plus the category id.
                                getSharedPreferences("TVPLUSPRO_NAMES_CAT_LIVE_${playlistUniqueId}", MODE_PRIVATE).edit().putString("CAT_${category.category_id}", newName).apply()
                            }
                            // The star prefix is restored on the displayed name only; the stored
                            // name is saved without it.
                            val originalPrefix = if (category.category_name.startsWith("⭐ ")) "⭐ " else ""
                            val index = categoriesList.indexOf(category)
                            if (index != -1) {
                                categoriesList[index] = category.copy(category_name = "$originalPrefix$newName")
                                categoryAdapter.updateData(categoriesList.toList())
                            }
                            Toast.makeText(this@LiveActivity, getString(R.string.toast_category_renamed), Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton(getString(R.string.btn_cancel_dialog), null).show()
            }))

            optionsList.add(DialogOption(R.drawable.ic_lock, if (isLocked) "Desbloquear Categoría" else "Bloquear Categoría", {
                dialog.dismiss()
                // Locking and unlocking both require the PIN. isLocked was captured when the
                // dialog opened, so it decides the direction.
                checkOrSetPin {
                    if (isLocked) {
                        lockedCategories.remove(category.category_id)
                        Toast.makeText(this@LiveActivity, getString(R.string.toast_category_unlocked), Toast.LENGTH_SHORT).show()
                    } else {
                        lockedCategories.add(category.category_id)
                        Toast.makeText(this@LiveActivity, getString(R.string.toast_category_locked), Toast.LENGTH_SHORT).show()
                    }
                    saveLockedCategories(lockedCategories)
                    // The cache is refreshed after saving so it reflects the new lock list.
                    updateLockedCategoriesCache()
                    val index = categoriesList.indexOfFirst { it.category_id == category.category_id }
                    // Only this row is redrawn to update its lock state.
                    if (index != -1) categoryAdapter.notifyItemChanged(index)
                }
            }))

            // Custom groups are deleted; regular categories are hidden
            optionsList.add(DialogOption(if (isCustomGroup) R.drawable.a_ic_delete else R.drawable.a_ic_hide, getString(if (isCustomGroup) R.string.item_option_delete else R.string.item_option_hide_cat), {
                dialog.dismiss(); val catNombreSinEstrella = category.category_name.replace("⭐ ", "")
                AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(getString(R.string.dialog_delete_category_title)).setMessage(getString(R.string.dialog_delete_category_message, catNombreSinEstrella))
                    .setPositiveButton(getString(R.string.btn_delete)) { _, _ ->
                        if (isCustomGroup) {
                            deleteCustomGroup(category.category_id)
                        } else {
                            // The id is added and written only once; hiding an already hidden
                            // category writes nothing.
                            val hList = getHiddenCategories().toMutableList(); if (!hList.contains(category.category_id)) { hList.add(category.category_id); getSharedPreferences("TVPLUSPRO_SETTINGS_${playlistUniqueId}", MODE_PRIVATE).edit().putString("HIDDEN_CATEGORIES_LIVE", Gson().toJson(hList)).apply() }
                        }
                        val idx = categoriesList.indexOfFirst { it.category_id == category.category_id }
                        if (idx != -1) {
                            // Custom groups are removed through deleteCustomGroup, so only regular
                            // categories need their order renumbered and saved.
                            categoriesList.removeAt(idx)
                            if (!isCustomGroup) {
                                var counter = 1; for (i in categoriesList.indices) { val cid = categoriesList[i].category_id; if (!cid.startsWith("CUSTOM_") && cid !in listOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID")) { categoriesList[i] = categoriesList[i].copy(_custom_order = counter); counter++ } }
                                saveCategoryCustomOrder(categoriesList)
                            }
                            // The selection is kept in range after removal. For example, with 5
                            // rows and row 4 selected and deleted, the selection moves to 3. If
                            // the deleted row was selected elsewhere, the row that moved into its
                            // place becomes selected.
                            if (categoryAdapter.selectedPosition >= categoriesList.size) categoryAdapter.selectedPosition = maxOf(0, categoriesList.size - 1)
                            else if (categoryAdapter.selectedPosition == idx) categoryAdapter.selectedPosition = maxOf(0, minOf(idx, categoriesList.size - 1))
                            categoryAdapter.updateData(categoriesList.toList())
                            // The count for the removed category is dropped from the cache so it
                            // is not saved again.
                            categoryChannelCountsCache.remove(category.category_id); saveCachedCategoryCounts()
                            // Posting waits for the adapter update to lay out rows;
                            // findViewByPosition returns null for rows not yet laid out.
                            listCategories.post {
                                val nextFocusIdx = categoryAdapter.selectedPosition
                                val viewHolder = listCategories.layoutManager?.findViewByPosition(nextFocusIdx)
                                viewHolder?.requestFocus()
                                // When the deleted category was the one on screen, the category
                                // now at the selected position is loaded instead. The clamp above
                                // keeps nextFocusIdx inside the list.
                                if (currentCategoryId == category.category_id && categoriesList.isNotEmpty()) {
                                    currentCategoryId = categoriesList[nextFocusIdx].category_id
                                    isViewingFavorites = currentCategoryId == "FAV_LIVE_ID"
                                    fetchChannelsForCategoryAPI(currentCategoryId, autoPlayFirst = false)
                                }
                            }
                            Toast.makeText(this, getString(R.string.toast_category_deleted), Toast.LENGTH_SHORT).show()
                        }
                    }.setNegativeButton(getString(R.string.btn_cancel_dialog), null).show()
            }))
        }
        recyclerOptions.setHasFixedSize(false)
        // The play option is always present, so the span count is never zero. Up to 4 options get
        // one column each; more options use 6 columns.
        recyclerOptions.layoutManager = androidx.recyclerview.widget.GridLayoutManager(this, if (optionsList.size > 4) 6 else optionsList.size)
        recyclerOptions.adapter = CompactDialogOptionsAdapter(this, optionsList)
        // On close, focus returns to the selected category. If its row is off screen, the list
        // scrolls first and looks the row up again on the next frame.
        dialog.setOnDismissListener {
            listCategories.post {
                var focusPos = 0
                if (::categoryAdapter.isInitialized) focusPos = categoryAdapter.selectedPosition
                val viewHolder = listCategories.layoutManager?.findViewByPosition(focusPos)
                if (viewHolder != null) viewHolder.requestFocus()
                else { listCategories.scrollToPosition(focusPos); listCategories.post { val vh2 = listCategories.layoutManager?.findViewByPosition(focusPos); vh2?.requestFocus() } }
            }
        }
        dialog.show()
    }

    /**
     * restoreChannelFocus reads this to decide which channel regains focus.
     */
    private var lastSelectedChannelIndex = 0

    private fun showChannelBottomDialog(channel: LiveChannel) {
        activeDialog?.dismiss()
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
        this.activeDialog = dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = layoutInflater.inflate(R.layout.live_dialog_item_options, null)
        dialog.setContentView(view)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setDimAmount(0.3f)
        val tvTitle = view.findViewById<TextView>(R.id.tv_options_title)
        val recyclerOptions = view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_item_options)
        tvTitle.text = channel.name
        val optionsList = mutableListOf<DialogOption>()
        optionsList.add(DialogOption(R.drawable.a_ic_play, getString(R.string.item_option_play), {
            dialog.dismiss()
            // The first press previews the channel; choosing play on the channel already in
            // preview opens it fullscreen.
            if (currentPreviewChannel?.stream_id == channel.stream_id) playChannelFullscreen(channel) else playChannelInPreview(channel)
        }))
        if (currentCategoryId.startsWith("CUSTOM_")) {
            optionsList.add(DialogOption(R.drawable.a_ic_hide, getString(R.string.remove_from_group), {
                dialog.dismiss(); val cleanName = channel.name.replace("⭐ ", "")
                AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(getString(R.string.remove_from_group)).setMessage(cleanName)
                    .setPositiveButton(getString(R.string.btn_delete)) { _, _ ->
                        val customChannels = getCustomGroupChannels(currentCategoryId); customChannels.removeAll { it.stream_id == channel.stream_id }; saveCustomGroupChannels(currentCategoryId, customChannels)
                        // The cached count for the group is set to the number of channels left
                        // after removal.
                        categoryChannelCountsCache[currentCategoryId] = customChannels.size; saveCachedCategoryCounts()
                        val dispIdx = currentDisplayedChannels.indexOfFirst { it.stream_id == channel.stream_id }
                        if (dispIdx != -1) {
                            currentDisplayedChannels.removeAt(dispIdx)
                            // Display order is renumbered from 1 so there are no gaps. For
                            // example, removing the 2nd of 4 channels leaves orders 1, 2 and 3.
                            for (i in currentDisplayedChannels.indices) { currentDisplayedChannels[i] = currentDisplayedChannels[i].copy(_local_display_order = i + 1) }
                            updateChannelGrid(currentDisplayedChannels)
                        }
                        if (::categoryAdapter.isInitialized) { for (i in categoriesList.indices) { if (categoriesList[i].category_id == currentCategoryId) { categoriesList[i] = categoriesList[i].copy(_cached_visible_count = customChannels.size); categoryAdapter.updateData(categoriesList.toList()); break } } }
                        Toast.makeText(this, getString(R.string.toast_channel_removed_group), Toast.LENGTH_SHORT).show()
                    }.setNegativeButton(getString(R.string.btn_cancel_dialog), null).show()
            }))
        } else {
            val isFav = isFavoriteChannelCached(channel.stream_id)
            optionsList.add(DialogOption(R.drawable.a_ic_star, if (isFav) getString(R.string.btn_remove_favorite) else getString(R.string.btn_add_favorite), {
                dialog.dismiss()
                // Preference reads and synchronous commits run on the IO dispatcher; UI work
                // switches back to Main below.
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        val prefs = getSharedPreferences("TVPLUSPRO_FAVORITES_LIVE_${playlistUniqueId}", MODE_PRIVATE)
                        val json = prefs.getString("LIVE_IDS", "{}")
                        val type = object : TypeToken<MutableMap<String, LiveChannel>>() {}.type
                        // fromJson can return null, for example on an empty stored value; an empty
                        // map is used in that case.
                        val liveFavs = gsonObj.fromJson<MutableMap<String, LiveChannel>>(json, type) ?: mutableMapOf()
                        val idStr = channel.stream_id.toString()
                        // Favorites are a map keyed by the stream id as a string, so the same
                        // action adds or removes the channel.
                        val wasFavorite = liveFavs.containsKey(idStr)
                        if (wasFavorite) liveFavs.remove(idStr) else liveFavs[idStr] = channel
                        val updated = gsonObj.toJson(liveFavs)
                        prefs.edit().putString("LIVE_IDS", updated).commit()
                        val memPrefs = getSharedPreferences("TVPLUSPRO_MEMORY_CACHE", MODE_PRIVATE)
                        // The memory cache gets the new favorites JSON and a copy of whatever
                        // LIVE_IDS_SET holds in the favorites preferences.
                        memPrefs.edit { putString("favorites_cached_db", updated); putStringSet("favorites_cached_set", prefs.getStringSet("LIVE_IDS_SET", mutableSetOf())) }
                        withContext(Dispatchers.Main) {
                            val msg = if (!wasFavorite) getString(R.string.toast_favorites_added) else getString(R.string.toast_favorites_removed)
                            Toast.makeText(this@LiveActivity, msg, Toast.LENGTH_SHORT).show()
                            // The first category row is redrawn after any favorites change.
                            categoryAdapter.notifyItemChanged(0)
                            // The favorites entry is shown or hidden in the category list to match
                            // the change.
                            if (!categoryAdapter.areFavoritesVisible && !wasFavorite) categoryAdapter.showFavorites()
                            else if (categoryAdapter.areFavoritesVisible && wasFavorite) {
                                categoryAdapter.hideFavorites()
                                // If favorites are on screen, the removed channel is dropped from
                                // the grid before falling back to ALL_LIVE_ID.
                                if (currentCategoryId == "FAV_LIVE_ID") {
                                    currentDisplayedChannels.removeAll { it.stream_id == channel.stream_id }
                                    for (i in currentDisplayedChannels.indices) { currentDisplayedChannels[i] = currentDisplayedChannels[i].copy(_local_display_order = i + 1) }
                                    updateChannelGrid(currentDisplayedChannels); isViewingFavorites = false; fetchChannelsForCategoryAPI("ALL_LIVE_ID")
                                }
                            }
                        }
                    } catch (e: Exception) { OperationTimename.logCatchingExceptions(e) }
                }
            }))
        }
        // Move up and move down are offered only while the search box is blank.
        if (etSearch.text.toString().trim().isEmpty()) {
            optionsList.add(DialogOption(R.drawable.a_ic_arrow_up, getString(R.string.item_option_move_up), {
                dialog.dismiss(); val idx = currentDisplayedChannels.indexOfFirst { it.stream_id == channel.stream_id }
                // This also rejects -1 when the channel is no longer displayed.
                if (idx > 0) {
                    Collections.swap(currentDisplayedChannels, idx, idx - 1); for (i in currentDisplayedChannels.indices) currentDisplayedChannels[i] = currentDisplayedChannels[i].copy(_local_display_order = i + 1)
                    updateChannelGrid(currentDisplayedChannels)
                    // When the channel reaches the top, focus is moved to it after the grid
                    // updates.
                    if (idx - 1 == 0) gridChannels.post { updateChannelFocus(0, currentCategoryId); (gridChannels.layoutManager as? androidx.recyclerview.widget.GridLayoutManager)?.findViewByPosition(0)?.requestFocus() }
                }
            }))
            optionsList.add(DialogOption(R.drawable.a_ic_arrow_down, getString(R.string.item_option_move_down), {
                dialog.dismiss(); val idx = currentDisplayedChannels.indexOfFirst { it.stream_id == channel.stream_id }
                if (idx < currentDisplayedChannels.size - 1) {
                    Collections.swap(currentDisplayedChannels, idx, idx + 1); for (i in currentDisplayedChannels.indices) currentDisplayedChannels[i] = currentDisplayedChannels[i].copy(_local_display_order = i + 1)
                    updateChannelGrid(currentDisplayedChannels)
                    val newIdx = idx + 1; gridChannels.post { updateChannelFocus(newIdx, currentCategoryId); (gridChannels.layoutManager as? androidx.recyclerview.widget.GridLayoutManager)?.findViewByPosition(newIdx)?.requestFocus() }
                }
            }))
        }
        optionsList.add(DialogOption(R.drawable.a_ic_edit, getString(R.string.item_option_rename), {
            dialog.dismiss(); val editText = EditText(this); val cleanName = channel.name.replace("⭐ ", ""); editText.setText(cleanName)
            AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(getString(R.string.item_option_rename)).setView(editText)
                .setPositiveButton(getString(R.string.btn_save)) { _, _ ->
                    val newName = editText.text.toString().trim()
                    // In a custom group, the channel is renamed in the first custom group that
                    // contains it. Its object is changed in place, then that group is saved.
                    if (currentCategoryId.startsWith("CUSTOM_")) {
                        val allCustomGroups = getCustomGroups().toMutableList()
                        var isChanged = false
                        for (group in allCustomGroups) {
                            val channelsInGroup = getCustomGroupChannels(group.category_id); val target = channelsInGroup.find { it.stream_id == channel.stream_id }
                            if (target != null) { target.name = newName; saveCustomGroupChannels(group.category_id, channelsInGroup); isChanged = true; break }
                        }
                        if (isChanged) { Toast.makeText(this@LiveActivity, getString(R.string.toast_channel_renamed), Toast.LENGTH_SHORT).show(); lifecycleScope.launch(Dispatchers.Main) { channelAdapter?.notifyDataSetChanged() } }
                    } else {
                        // Outside custom groups, the name is stored per playlist under "CHANNEL_"
                        // plus the stream id.
                        getSharedPreferences("TVPLUSPRO_NAMES_LIVE_${playlistUniqueId}", MODE_PRIVATE).edit().putString("CHANNEL_${channel.stream_id}", newName).commit()
                        Toast.makeText(this@LiveActivity, getString(R.string.toast_channel_renamed), Toast.LENGTH_SHORT).show()
                        val idx = currentDisplayedChannels.indexOfFirst { it.stream_id == channel.stream_id }
                        if (idx != -1) {
                            currentDisplayedChannels[idx] = currentDisplayedChannels[idx].copy(name = newName); channelAdapter?.notifyItemChanged(idx)
                            // The selection moves to the renamed channel only when the grid has
                            // focus.
                            if (channelAdapter != null && currentDisplayedChannels.isNotEmpty() && gridChannels.hasFocus()) channelAdapter!!.selectedPosition = idx
                        }
                    }
                }.setNegativeButton(getString(R.string.btn_cancel_dialog), null).show()
        }))
        // Hiding is offered only outside custom groups and favorites.
        if (!currentCategoryId.startsWith("CUSTOM_") && currentCategoryId != "FAV_LIVE_ID") {
            optionsList.add(DialogOption(R.drawable.a_ic_hide, getString(R.string.item_option_hide), {
                dialog.dismiss(); val hidden = getHiddenCanales().toMutableList()
                // The stream id is stored as a string and added only once.
                if (!hidden.contains(channel.stream_id.toString())) hidden.add(channel.stream_id.toString())
                getSharedPreferences("TVPLUSPRO_SETTINGS_${playlistUniqueId}", MODE_PRIVATE).edit().putString("HIDDEN_CANALES_LIVE", Gson().toJson(hidden)).commit()
                val dispIdx = currentDisplayedChannels.indexOfFirst { it.stream_id == channel.stream_id }
                if (dispIdx != -1) {
                    currentDisplayedChannels.removeAt(dispIdx)
                    for (i in currentDisplayedChannels.indices) currentDisplayedChannels[i] = currentDisplayedChannels[i].copy(_local_display_order = i + 1)
                    updateChannelGrid(currentDisplayedChannels)
                }
                if (::categoryAdapter.isInitialized) {
                    var catIdx = -1
                    for (i in categoriesList.indices) { if (categoriesList[i].category_id == currentCategoryId) { catIdx = i; break } }
                    if (catIdx != -1) { categoriesList[catIdx] = categoriesList[catIdx].copy(_cached_visible_count = currentDisplayedChannels.size); categoryAdapter.updateData(categoriesList.toList()) }
                }
                if (channelAdapter != null && currentDisplayedChannels.isNotEmpty()) {
                    // The selection is clamped when the last channel was hidden. For example,
                    // hiding index 4 of 5 selects index 3.
                    val newSel = if (dispIdx >= currentDisplayedChannels.size) currentDisplayedChannels.size - 1 else dispIdx
                    channelAdapter!!.selectedPosition = newSel; lastSelectedChannelIndex = newSel
                }
                Toast.makeText(this@LiveActivity, getString(R.string.toast_channel_hidden), Toast.LENGTH_SHORT).show()
                // restoreChannelFocus uses this value: the channel before the hidden one, or 0. It
                // replaces the value set just above.
                lastSelectedChannelIndex = maxOf(0, dispIdx - 1)
                gridChannels.post { restoreChannelFocus() }
            }))
        }
        recyclerOptions.setHasFixedSize(false)
        recyclerOptions.layoutManager = androidx.recyclerview.widget.GridLayoutManager(this, if (optionsList.size > 4) 6 else optionsList.size)
        recyclerOptions.adapter = CompactDialogOptionsAdapter(this, optionsList)
        // Focus goes back to the channel grid whenever the dialog closes, including after an
        // option runs.
        dialog.setOnDismissListener { gridChannels.post { restoreChannelFocus() } }
        dialog.show()
    }

    private fun restoreChannelFocus() {
        var targetIdx = 0
        // An index past the end of the adapter falls back to the first channel.
        if (lastSelectedChannelIndex < (gridChannels.adapter?.itemCount ?: 0)) targetIdx = lastSelectedChannelIndex
        if (targetIdx < 0) targetIdx = 0
        val viewHolder = gridChannels.layoutManager?.findViewByPosition(targetIdx)
        if (viewHolder != null) viewHolder.requestFocus()
        else { gridChannels.scrollToPosition(targetIdx); gridChannels.post { val vh2 = gridChannels.layoutManager?.findViewByPosition(targetIdx); vh2?.requestFocus() } }
    }

    // --- VARIABLES DE PREVISUALIZACIÓN ---
    @Volatile
    private var currentPreviewChannel: LiveChannel? = null

}
