package com.pelvavex.live

import android.content.Context
import com.google.gson.Gson
import com.pelvavex.R
import com.pelvavex.settings.BaseActivity
import com.pelvavex.settings.DatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ActivityScopes

class LiveActivity : BaseActivity() {

    private var playlistUniqueId = "default"

    private val categoryChannelCountsCache = HashMap<String, Int>()

    private fun processCategories(serverCategories: List<LiveCategory>) {
        ActivityScopes.lifecycleScope(this).launch(Dispatchers.IO) {
            val hiddenSet = getHiddenCategories()

            val namePrefs = getSharedPreferences("TVPLUSPRO_NAMES_CAT_LIVE_${playlistUniqueId}", Context.MODE_PRIVATE)
            val customNamesMap = namePrefs.all

            val favoriteSet = getFavoriteCategories()

            val countsPrefs = getSharedPreferences("TVPLUSPRO_COUNTS_${playlistUniqueId}", Context.MODE_PRIVATE)
            
            var allCount = countsPrefs.getInt("ALL_LIVE_ID", 0)
            // A cached count of zero is treated as missing, so a playlist with no visible live
            // channels runs the count query again on every call.
            var isMissingAllCount = (allCount == 0)
            
            // Count all live channels in the database when no count is cached yet
            if (isMissingAllCount && playlistUniqueId != "demo_playlist_12345") {
                try {
                    val dbHelper = DatabaseHelper(this@LiveActivity)
                    val db = dbHelper.getReadableDatabase(DatabaseHelper.DB_PASSWORD)
                    db.use {
                        val countCursor = db.rawQuery("SELECT COUNT(*) FROM channels WHERE type = ? AND playlist_id = ? AND is_hidden = 0", arrayOf("live", playlistUniqueId))
                        if (countCursor.moveToFirst()) {
                            allCount = countCursor.getInt(0)
                            countsPrefs.edit().putInt("ALL_LIVE_ID", allCount).apply()
                        }
                        countCursor.close()
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }
            categoryChannelCountsCache["ALL_LIVE_ID"] = allCount
            
            // The demo playlist never queries the database, and its single category reports one
            // channel.
            if (playlistUniqueId == "demo_playlist_12345") {
                categoryChannelCountsCache["demo_cat_live"] = 1
            }

            // Hidden categories are dropped before the name overrides are applied.
            val activeCategories = serverCategories.filter { !hiddenSet.contains(it.category_id) }.map { cat -> 
                val customName = customNamesMap["CAT_${cat.category_id}"] as? String
                if (customName != null) cat.copy(category_name = customName) else cat 
            }.toMutableList()

            // The star prefix is removed before it is added again, so repeated runs never stack
            // stars on a name.
            val favCats = activeCategories.filter { favoriteSet.contains(it.category_id) }.map { it.copy(category_name = "⭐ " + it.category_name.replace("⭐ ", "")) }.toMutableList()
            // Regular categories lose any star, so a category taken out of favorites shows its
            // plain name.
            val regularCats = activeCategories.filter { !favoriteSet.contains(it.category_id) }.map { it.copy(category_name = it.category_name.replace("⭐ ", "")) }.toMutableList()

            val settingsPrefs = getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
            // Any value other than "a_z" or "z_a", including the default "added", uses the saved
            // custom order.
            val orderPref = settingsPrefs.getString("GLOBAL_CATEGORY_ORDER", "added")

            val finalFav: List<LiveCategory>
            val finalReg: List<LiveCategory>
            when (orderPref) {
                "a_z" -> {
                    // Sorting compares strings by character code, so uppercase names come before
                    // lowercase ones. Every favorite has the same star prefix, so their order
                    // among themselves is unchanged.
                    finalFav = favCats.sortedBy { it.category_name }.toMutableList()
                    finalReg = regularCats.sortedBy { it.category_name }.toMutableList()
                }
                "z_a" -> {
                    finalFav = favCats.sortedByDescending { it.category_name }.toMutableList()
                    finalReg = regularCats.sortedByDescending { it.category_name }.toMutableList()
                }
                else -> {
                    finalFav = applyCategoryCustomOrder(favCats)
                    finalReg = applyCategoryCustomOrder(regularCats)
                }
            }

            // Custom groups
            val customGroups = getCustomGroups()

            // The fixed entries always lead, followed by custom groups, favorites and regular
            // categories.
            val userDisplayList = mutableListOf(
                LiveCategory("ALL_LIVE_ID", getString(R.string.all), 0),
                LiveCategory("FAV_LIVE_ID", getString(R.string.favorite), 0),
                LiveCategory("ADD_GROUP_ID", getString(R.string.add_group), 0)
            )
            userDisplayList.addAll(customGroups)
            userDisplayList.addAll(finalFav)
            userDisplayList.addAll(finalReg)

            var originalIndex = 1

            val swiftProcessedList = userDisplayList.map { cat ->
                val indexToSave = if (!listOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID").contains(cat.category_id)) originalIndex++ else 0

                val realCount = if (playlistUniqueId == "demo_playlist_12345") {
                        if (cat.category_id == "ALL_LIVE_ID" || cat.category_id == "demo_cat_live") 1 else 0
                    } else {
                        when (cat.category_id) {
                            "ALL_LIVE_ID" -> allCount
                            "FAV_LIVE_ID" -> getFavorites().size
                            "ADD_GROUP_ID" -> 0
                            else -> {
                                if (cat.category_id.startsWith("CUSTOM_")) {
                                    getCustomGroupChannels(cat.category_id).size
                                } else {
                                    // The id has any star removed before it is matched against the
                                    // category column and used in the COUNT_ key.
                                    val cleanCatId = cat.category_id.replace("⭐ ", "")
                                    val savedCount = countsPrefs.getInt("COUNT_$cleanCatId", 0)
                                    // Zero again means "not cached", so an empty category is
                                    // counted from the database each time, while a nonzero count
                                    // is reused until it is overwritten.
                                    if (savedCount != 0) {
                                        savedCount
                                    } else {
                                        try {
                                            val dbHelper = DatabaseHelper(this@LiveActivity)
                                            val db = dbHelper.getReadableDatabase(DatabaseHelper.DB_PASSWORD)
                                            var computedCount = 0
                                            db.use {
                                                val countCursor = db.rawQuery("SELECT COUNT(*) FROM channels WHERE type = ? AND playlist_id = ? AND category = ? AND is_hidden = 0", arrayOf("live", playlistUniqueId, cleanCatId))
                                                if (countCursor.moveToFirst()) {
                                                    computedCount = countCursor.getInt(0)
                                                    countsPrefs.edit().putInt("COUNT_$cleanCatId", computedCount).apply()
                                                }
                                                countCursor.close()
                                            }
                                            computedCount
                                        } catch (e: Exception) { 0 }
                                    }
                                }
                            }
                        }
                }

                // Counts are keyed by category id. saveCachedCategoryCounts writes them back as
                // ALL_LIVE_ID, FAV_LIVE_ID or COUNT_<id>.
                categoryChannelCountsCache[cat.category_id] = realCount

                cat.copy(originalIndex = indexToSave, channelCount = realCount)
            }.toMutableList()

            // The list is shown on the main thread because the counting above runs on the IO
            // dispatcher.
            withContext(Dispatchers.Main) {
                showProcessedCategories(swiftProcessedList)
            }
        }
    }

    // Shows the processed categories on the main thread
    private fun showProcessedCategories(finalItems: List<LiveCategory>) {
        return
    }

    private companion object {

        private const val KEY_CUSTOM_GROUPS = "GROUPS"

        private const val KEY_LOCKED_CATEGORIES = "LOCKED_CATEGORIES_LIVE"
        private const val KEY_CHANNEL_ORDER_PREFIX = "ORDER_LIVE_"
        private const val KEY_CHANNELS_PREFIX = "CHANNELS_"
    }

    private fun saveCategoryCustomOrder(categories: List<LiveCategory>) {
        // Only real category and custom group ids are stored, because the fixed entries are always
        // added ahead of them.
        val catIds = categories.filter { it.category_id != "ALL_LIVE_ID" && it.category_id != "FAV_LIVE_ID" && it.category_id != "ADD_GROUP_ID" }.map { it.category_id }
        val prefs = getSharedPreferences("TVPLUSPRO_ORDERS_${playlistUniqueId}", Context.MODE_PRIVATE)
        prefs.edit().putString("ORDER_CATEGORIES_LIVE", Gson().toJson(catIds)).apply()
    }

    private fun saveChannelCustomOrder(catId: String, channels: MutableList<LiveChannel>) {
        val prefs = getSharedPreferences("TVPLUSPRO_ORDERS_${playlistUniqueId}", Context.MODE_PRIVATE)
        // A channel order is stored as the list of channel URLs, in display order.
        prefs.edit().putString("${KEY_CHANNEL_ORDER_PREFIX}$catId", Gson().toJson(channels.map { it.url })).apply()
    }

    private fun saveCustomGroupChannels(groupId: String, channels: List<LiveChannel>) {
        val prefs = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_${playlistUniqueId}", Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_CHANNELS_PREFIX + groupId, Gson().toJson(channels)).apply()
    }

    private fun saveLockedCategories(catIds: List<String>) {
        val prefs = getSharedPreferences("TVPLUSPRO_SETTINGS_${playlistUniqueId}", Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_LOCKED_CATEGORIES, Gson().toJson(catIds)).apply()
    }

    private fun saveCustomGroups(groups: List<LiveCategory>) {
        val prefs = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_LIVE_${playlistUniqueId}", Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_CUSTOM_GROUPS, Gson().toJson(groups)).apply()
    }

    private fun saveCachedCategoryCounts() {
        val countsPrefs = getSharedPreferences("TVPLUSPRO_COUNTS_${playlistUniqueId}", Context.MODE_PRIVATE)
        val editor = countsPrefs.edit()

        for ((key, count) in categoryChannelCountsCache) {
            when (key) {
                "ALL_LIVE_ID" -> editor.putInt("ALL_LIVE_ID", count)
                "FAV_LIVE_ID" -> editor.putInt("FAV_LIVE_ID", count)
                else -> editor.putInt("COUNT_$key", count)
            }
        }
        editor.apply()
    }
}
