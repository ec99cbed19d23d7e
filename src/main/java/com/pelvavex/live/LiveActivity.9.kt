package com.pelvavex.live

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.pelvavex.R
import com.pelvavex.epg.EpgGuideDialog
import com.pelvavex.settings.BaseActivity
import com.pelvavex.utils.FocusManager
import java.util.Collections

class LiveActivity : BaseActivity() {

    lateinit var categoryAdapter: CategoryLiveAdapter
    private lateinit var channelAdapter: LiveAdapter

    var currentEpgList = mutableListOf<EpgItem>()
    var categoriesList = mutableListOf<LiveCategory>()
    var currentDisplayedChannels = mutableListOf<LiveChannel>()
    var currentCategoryChannelsCache = mutableListOf<LiveChannel>()
    val categoryChannelCountsCache = HashMap<String, Int>()
    var currentCategoryId: String = ""

    var isFirstAppLoad = true
    private var previewEngine: ExoPlayerPreviewEngineImpl? = null
    private lateinit var previewLoading: ProgressBar

    private lateinit var tvEpgChannelName: TextView
    lateinit var tvEpgProgramInfo: TextView
    private lateinit var tvPreviewChannelName: TextView
    lateinit var tvPreviewProgramInfo: TextView

    lateinit var gridChannels: StrictFocusRecyclerView
    lateinit var etSearch: EditText

    private lateinit var navHome: TextView
    private lateinit var navLive: TextView
    private lateinit var navMovies: TextView
    private lateinit var navSeries: TextView

    lateinit var btnSearchPreview: TextView
    lateinit var btnCatchUp: TextView
    lateinit var btnAddToFav: TextView

    var playlistUniqueId: String = "default"

    private fun showEpgDialog(channel: LiveChannel) {
        // The saved playlist URL serves as the EPG source. Without it, the guide cannot load, so a
        // toast is shown instead.
        val epgSource = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", MODE_PRIVATE).getString("SAVED_PLAYLIST_URL", "") ?: ""
        if (epgSource.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_no_channels), Toast.LENGTH_SHORT).show()
            return
        }
        val epgDialog = EpgGuideDialog(this, channel, epgSource)
        epgDialog.show()
    }

    private fun stopPreview() {
        previewEngine?.stop()
        previewLoading.visibility = View.GONE
        tvEpgChannelName.text = ""
        tvEpgProgramInfo.text = ""
        tvPreviewChannelName.text = ""
        tvPreviewProgramInfo.text = ""
        currentEpgList.clear()
    }


    internal fun updateCategoryList(categories: List<LiveCategory>) {
        if (!::categoryAdapter.isInitialized) {
            val onItemClick: (LiveCategory) -> Unit = { category -> onCategoryItemClick(category) }
            categoryAdapter = CategoryLiveAdapter(this, categories.toList(), onItemClick)
            listCategories.layoutManager = LinearLayoutManager(this)
            listCategories.adapter = categoryAdapter
        } else {
            val hasFocus = listCategories.hasFocus()
            var oldFocusPosition = -1

            if (hasFocus) {
                // The focused row must be read before updateData rebinds the rows, or its position
                // is lost.
                val focusedView = listCategories.findFocus()
                oldFocusPosition = if (focusedView != null) listCategories.getChildAdapterPosition(focusedView) else -1
            }

            categoryAdapter.updateData(categories)

            // Give focus back to the row that held it before the data changed
            if (hasFocus && oldFocusPosition != -1) {
                if (oldFocusPosition < categories.size) {
                    // Posted so the request runs after the new data is laid out. Until then,
                    // findViewByPosition may return a stale view or null.
                    listCategories.post { onCategoryRefresh(oldFocusPosition) }
                }
            }
        }
    }

    internal fun updateChannelGrid(channels: List<LiveChannel>) {
        // Focus on the category list and the search box is read before the grid data changes,
        // because updating the adapter can move focus. FocusManager needs the state from before
        // the update.
        val listCategoriesHasFocus = listCategories.hasFocus()
        val searchHasFocus = etSearch.hasFocus()
        val epgSource = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", MODE_PRIVATE).getString("SAVED_PLAYLIST_URL", "") ?: ""

        // Assigns 1-based positions in place on the given objects, so the caller's list is
        // renumbered as well. For example, three channels become 1, 2 and 3.
        channels.forEachIndexed { index, channel ->
            channel.orderIndex = index + 1
        }

        if (!::channelAdapter.isInitialized) {
            val onChannelClick: (LiveChannel) -> Unit = { channel -> onChannelItemClick(channel) }
            // The adapter gets a snapshot via toList(), so later changes to the caller's list do
            // not reach it until updateData is called.
            channelAdapter = LiveAdapter(this, channels.toList(), epgSource, onChannelClick)
            gridChannels.layoutManager = LinearLayoutManager(this)
            gridChannels.adapter = channelAdapter
        } else {
            val channelsHasFocus = gridChannels.hasFocus()
            var oldFocusPosition = -1

            if (channelsHasFocus) {
                val focusedView = gridChannels.findFocus()
                oldFocusPosition = if (focusedView != null) gridChannels.getChildAdapterPosition(focusedView) else -1
            }

            channelAdapter.updateData(channels)

            // Give focus back to the row that held it before the data changed
            if (channelsHasFocus && oldFocusPosition != -1) {
                if (oldFocusPosition < channels.size) {
                    gridChannels.post { onChannelRefresh(oldFocusPosition) }
                }
            }
        }

        FocusManager.guardGridFocus(
            gridChannels,
            listCategories,
            if (::categoryAdapter.isInitialized) categoryAdapter.getSelectedPosition() else 0,
            isFirstAppLoad,
            etSearch,
            listCategoriesHasFocus,
            searchHasFocus
        ) { onChannelFirstLoad() }
    }

    private fun moveChannelUp(dialog: Dialog, channel: LiveChannel) {
        dialog.dismiss()
        // This is the same list object as currentDisplayedChannels, so the swap and renumbering
        // edit the displayed list directly.
        val currentList = currentDisplayedChannels

        val currentIndex = currentList.indexOfFirst { it.stream_id == channel.stream_id }
        // Rejects both -1 (channel not found) and 0 (already at the top).
        if (currentIndex > 0) {
            Collections.swap(currentList, currentIndex, currentIndex - 1)

            // Renumbers every entry, because a swap leaves orderIndex values that no longer match
            // the positions.
            for (i in currentList.indices) {
                currentList[i] = currentList[i].copy(orderIndex = i + 1)
            }

            updateChannelGrid(currentList)

            // Favorites are saved as a JSON list per playlist. CUSTOM_ groups and regular
            // categories each have their own order store.
            if (currentCategoryId == "FAV_LIVE_ID") {
                val prefs = getSharedPreferences("TVPLUSPRO_FAV_CHANNELS_$playlistUniqueId", MODE_PRIVATE)
                prefs.edit().putString("FAV_LIVE", Gson().toJson(currentDisplayedChannels)).apply()
            } else {
                if (currentCategoryId.startsWith("CUSTOM_")) {
                    saveCustomGroupChannels(currentCategoryId, currentDisplayedChannels)
                } else {
                    saveChannelCustomOrder(currentCategoryId, currentDisplayedChannels)
                }
            }
        }
    }

    private fun moveChannelDown(dialog: Dialog, channel: LiveChannel) {
        dialog.dismiss()
        val currentList = currentDisplayedChannels

        val currentIndex = currentList.indexOfFirst { it.stream_id == channel.stream_id }
        // Rejects -1 and the last index. On an empty list, size - 1 is -1, so nothing moves.
        if (currentIndex >= 0 && currentIndex < currentList.size - 1) {
            Collections.swap(currentList, currentIndex, currentIndex + 1)

            for (i in currentList.indices) {
                currentList[i] = currentList[i].copy(orderIndex = i + 1)
            }

            updateChannelGrid(currentList)

            if (currentCategoryId == "FAV_LIVE_ID") {
                val prefs = getSharedPreferences("TVPLUSPRO_FAV_CHANNELS_$playlistUniqueId", MODE_PRIVATE)
                prefs.edit().putString("FAV_LIVE", Gson().toJson(currentDisplayedChannels)).apply()
            } else {
                if (currentCategoryId.startsWith("CUSTOM_")) {
                    saveCustomGroupChannels(currentCategoryId, currentDisplayedChannels)
                } else {
                    saveChannelCustomOrder(currentCategoryId, currentDisplayedChannels)
                }
            }
        }
    }

    private fun renameChannelDialog(dialog: Dialog, channel: LiveChannel) {
        dialog.dismiss()
        // The star marker is hidden while editing and put back in confirmRenameChannel.
        val input = EditText(this).apply { setText(channel.name.replace("⭐ ", "")) }
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(getString(R.string.dialog_rename_channel))
            .setView(input)
            .setPositiveButton(getString(R.string.btn_save)) { _, _ ->
                confirmRenameChannel(input.text.toString().trim(), channel)
            }
            .setNegativeButton(getString(R.string.btn_cancel_dialog), null).show()
    }

    private fun confirmRenameChannel(newName: String, channel: LiveChannel) {
        // After the trim, blank input is ignored and no toast is shown.
        if (newName.isNotEmpty()) {
            // The name is saved per playlist and keyed by stream_id, even when the channel is not
            // in the displayed list.
            getSharedPreferences("TVPLUSPRO_NAMES_$playlistUniqueId", MODE_PRIVATE).edit().putString("NAME_${channel.stream_id}", newName).apply()
            val prefix = if (channel.name.startsWith("⭐ ")) "⭐ " else ""

            val currentList = currentDisplayedChannels
            val index = currentList.indexOfFirst { it.stream_id == channel.stream_id }
            if (index != -1) {
                val updatedChannel = channel.copy(name = "$prefix$newName")
                currentList[index] = updatedChannel

                // The category cache is updated too, so reloading from the cache does not bring
                // back the old name.
                val cacheIndex = currentCategoryChannelsCache.indexOfFirst { it.stream_id == channel.stream_id }
                if (cacheIndex != -1) {
                    currentCategoryChannelsCache[cacheIndex] = updatedChannel
                }

                if (::channelAdapter.isInitialized) {
                    channelAdapter.notifyItemChanged(index)
                } else {
                    updateChannelGrid(currentList)
                }
            }
            Toast.makeText(this, getString(R.string.toast_renamed_successfully), Toast.LENGTH_SHORT).show()
        }
    }

    private fun hideChannelDialog(dialog: Dialog, channel: LiveChannel) {
        dialog.dismiss()
        val cleanName = channel.name.replace("⭐ ", "")
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(getString(R.string.item_option_hide))
            .setMessage(cleanName)
            .setPositiveButton(getString(R.string.btn_delete)) { _, _ -> confirmHideChannel(channel) }
            .setNegativeButton(getString(R.string.btn_cancel_dialog), null).show()
    }

    private fun confirmHideChannel(channel: LiveChannel) {
        val hiddenSet = getHiddenChannels().toMutableList()
        // If the channel is already hidden, nothing happens and no toast is shown.
        if (!hiddenSet.contains(channel.stream_id)) {
            hiddenSet.add(channel.stream_id)
            val prefs = getSharedPreferences("TVPLUSPRO_SETTINGS_$playlistUniqueId", MODE_PRIVATE)
            prefs.edit().putString("HIDDEN_CHANNELS", Gson().toJson(hiddenSet)).apply()

            val currentList = currentDisplayedChannels
            val index = currentList.indexOfFirst { it.stream_id == channel.stream_id }
            if (index != -1) {
                currentList.removeAt(index)
                currentCategoryChannelsCache.removeAll { it.stream_id == channel.stream_id }

                val currentCount = categoryChannelCountsCache[currentCategoryId] ?: 0
                // The count never drops below zero, and it is only saved when it changes.
                if (currentCount > 0) {
                    categoryChannelCountsCache[currentCategoryId] = currentCount - 1
                    saveCachedCategoryCounts()
                }

                // Renumbering closes the gap left by the removed channel.
                for (i in currentList.indices) {
                    currentList[i] = currentList[i].copy(orderIndex = i + 1)
                }

                updateChannelGrid(currentList)
                if (::categoryAdapter.isInitialized) {
                    val catIndex = categoriesList.indexOfFirst { it.category_id == currentCategoryId }
                    if (catIndex != -1) {
                        val oldCat = categoriesList[catIndex]
                        // The category row is rebuilt from the updated count cache so its badge
                        // shows the new total.
                        categoriesList[catIndex] = oldCat.copy(channelCount = categoryChannelCountsCache[currentCategoryId] ?: 0)
                        categoryAdapter.updateData(categoriesList.toList())
                    }
                }
            }
            Toast.makeText(this, getString(R.string.toast_channel_hidden), Toast.LENGTH_SHORT).show()
        }
    }

    private fun onCategoryItemClick(category: LiveCategory) {
        // ADD_GROUP_ID is a placeholder row that opens group management instead of the category
        // options.
        if (category.category_id == "ADD_GROUP_ID") {
            startActivity(Intent(this, MyGroupsActivity::class.java))
        } else {
            showCategoryBottomDialog(category)
        }
    }

    private fun onCategoryRefresh(position: Int) {
        // Does nothing if the row is not currently laid out, for example when it is scrolled off
        // screen.
        listCategories.layoutManager?.findViewByPosition(position)?.requestFocus()
    }

    private fun onChannelItemClick(channel: LiveChannel) {
        showChannelBottomDialog(channel)
    }

    private fun onChannelRefresh(position: Int) {
        gridChannels.layoutManager?.findViewByPosition(position)?.requestFocus()
    }

    private fun onChannelFirstLoad() {
        isFirstAppLoad = false
    }

    /**
     * DPAD_CENTER and ENTER on the nav tabs and preview buttons are consumed for both ACTION_DOWN
     * and ACTION_UP, and the click fires only on ACTION_DOWN. This gives one click per press, and
     * the default key handling never clicks these views a second time.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val isActionKey = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER
        if (isActionKey) {
            val focused = currentFocus
            if (focused == navHome || focused == navLive || focused == navMovies || focused == navSeries ||
                focused == btnCatchUp || focused == btnAddToFav || focused == btnSearchPreview
            ) {
                // currentFocus may be null, and null could equal a view that is not bound yet, so
                // the click is guarded.
                if (event.action == KeyEvent.ACTION_DOWN && focused != null) {
                    focused.performClick()
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
