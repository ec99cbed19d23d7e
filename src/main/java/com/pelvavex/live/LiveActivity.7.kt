package com.pelvavex.live

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvavex.R
import com.pelvavex.movies.MoviesActivity
import com.pelvavex.series.SeriesActivity
import com.pelvavex.settings.BaseActivity
import com.pelvavex.settings.M3UParser
import com.pelvavex.settings.MainActivity
import java.net.InetAddress
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.dnsoverhttps.DnsOverHttps
import unnamed.PreferenceListStore

class LiveActivity : BaseActivity() {

    lateinit var categoryAdapter: CategoryLiveAdapter
    private lateinit var btnBigPlay: ImageView

    internal var categoriesList: MutableList<LiveCategory> = mutableListOf()
    internal var currentDisplayedChannels: MutableList<LiveChannel> = mutableListOf()

    lateinit var etSearch: EditText
    internal lateinit var btnSearchPreview: TextView
    internal lateinit var btnAddToFav: TextView
    internal lateinit var btnCatchUp: TextView
    private lateinit var btnBack: LinearLayout
    private lateinit var btnSideSearch: LinearLayout

    /**
     * Volatile, so a value written on one thread is seen by reads on another.
     */
    @Volatile
    var currentPreviewChannel: LiveChannel? = null
    private var activeDialog: Dialog? = null
    private lateinit var navHome: TextView
    private lateinit var navLive: TextView
    private lateinit var navMovies: TextView
    private lateinit var navSeries: TextView

    internal var globalChannelsRamCache: List<LiveChannel>? = null
    internal var currentCategoryId: String = ""
    internal var isViewingFavorites = false
    internal var playlistUniqueId = "default"

    internal fun searchAllChannelsGlobally(query: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            // The full live list is fetched once, with an empty category id, and kept in memory.
            // Later searches only filter that cached list.
            if (globalChannelsRamCache == null) {
                val sharedPrefs = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
                val playlistUrl = sharedPrefs.getString("SAVED_PLAYLIST_URL", "") ?: return@launch
                M3UParser.fetchStreamsForCategory(this@LiveActivity, playlistUrl, "", "get_live_streams") { allChannels ->
                    lifecycleScope.launch(Dispatchers.IO) {
                        globalChannelsRamCache = allChannels
                        performSearchFilter(query)
                    }
                }
                // Filtering for this first query happens in the fetch callback, after the cache is
                // set, not here.
                return@launch
            }
            performSearchFilter(query)
        }
    }

    internal fun setupBottomButtons() {
        // Made focusable so these buttons can be reached by key navigation, not only by touch.
        btnCatchUp.isFocusable = true
        btnAddToFav.isFocusable = true
        btnSearchPreview.isFocusable = true

        btnSearchPreview.setOnClickListener {
            etSearch.requestFocus()
        }

        btnAddToFav.setOnClickListener {
            val channel = currentPreviewChannel ?: return@setOnClickListener
            addPreviewToFavorites(channel)
        }

        btnCatchUp.setOnClickListener {
            currentPreviewChannel?.let { channel ->
                showEpgDialog(channel)
            }
        }
    }

    internal fun setupExtraControls() {
        btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        btnSideSearch.setOnClickListener { etSearch.requestFocus() }

        btnBigPlay.setOnClickListener {
            // Plays the first channel in the current list, and does nothing when that list is
            // empty.
            if (currentDisplayedChannels.isNotEmpty()) {
                playChannelInPreview(currentDisplayedChannels[0])
            }
        }
    }

    internal fun setupNavigationClicks() {
        navHome.setOnClickListener {
            val intent = Intent(this@LiveActivity, MainActivity::class.java)
            // Brings an existing instance of the target screen to the front rather than stacking a
            // new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }

        // This screen is already Live, so the tab click does nothing.
        navLive.setOnClickListener {}

        navMovies.setOnClickListener {
            val intent = Intent(this@LiveActivity, MoviesActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }

        navSeries.setOnClickListener {
            val intent = Intent(this@LiveActivity, SeriesActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
    }

    private fun showCategoryBottomDialog(category: LiveCategory) {
        // Only one options dialog is open at a time, and the dismiss listener clears the reference
        // again.
        activeDialog?.dismiss()
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
        activeDialog = dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val view = layoutInflater.inflate(R.layout.live_dialog_category_options, null)
        dialog.setContentView(view)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setDimAmount(0.3f)

        val tvTitle = view.findViewById<TextView>(R.id.tv_cat_options_title)
        val recyclerOptions = view.findViewById<RecyclerView>(R.id.recycler_cat_options)

        // The title shows the name without the favourite star.
        val cleanName = category.category_name.replace("⭐ ", "")
        tvTitle.text = cleanName

        val favCategories = getFavoriteCategories()
        val isFav = favCategories.contains(category.category_id)
        val lockedCategories = getLockedCategories()
        val isLocked = lockedCategories.contains(category.category_id)
        val isManual = category.category_id.startsWith("CUSTOM_")

        val actions = mutableListOf<DialogOption>()

        actions.add(DialogOption(R.drawable.a_ic_play, getString(R.string.category_option_play)) { playCategoryAction(dialog, isLocked, this@LiveActivity, category) })

        if (isManual || category.category_id == "FAV_LIVE_ID") {
            actions.add(DialogOption(R.drawable.a_ic_search, getString(R.string.manage_channels)) { openManageGroup(dialog, this@LiveActivity, category) })
        }

        // Favouriting and reordering apply only to playlist categories. Fixed entries and CUSTOM_
        // groups are left out.
        if (category.category_id != "ALL_LIVE_ID" && category.category_id != "FAV_LIVE_ID" && category.category_id != "ADD_GROUP_ID" && !isManual) {
            actions.add(DialogOption(R.drawable.a_ic_star,
                getString(if (isFav) R.string.btn_remove_favorite else R.string.btn_add_favorite)) {
                toggleFavoriteCategory(dialog, category, favCategories, this@LiveActivity)
            })
            actions.add(DialogOption(R.drawable.a_ic_arrow_up, getString(R.string.category_option_move_up)) { moveCategoryUp(dialog, this@LiveActivity, category) })
            actions.add(DialogOption(R.drawable.a_ic_arrow_down, getString(R.string.category_option_move_down)) { moveCategoryDown(dialog, this@LiveActivity, category) })
        }

        // Rename, lock and delete are also offered for ADD_GROUP_ID and CUSTOM_ groups, but not
        // for the two fixed lists.
        if (category.category_id != "ALL_LIVE_ID" && category.category_id != "FAV_LIVE_ID") {
            actions.add(DialogOption(R.drawable.a_ic_edit, getString(R.string.category_option_rename)) { renameCategory(dialog, this@LiveActivity, category, isManual) })
            actions.add(DialogOption(R.drawable.a_ic_lock, getString(if (isLocked) R.string.btn_unlock_category else R.string.btn_lock_category)) {
                toggleCategoryLock(dialog, this@LiveActivity, isLocked, lockedCategories, category)
            })
            actions.add(DialogOption(R.drawable.a_ic_hide, getString(R.string.category_option_delete)) { deleteCategory(dialog, category, this@LiveActivity, isManual) })
        }

        recyclerOptions.setHasFixedSize(false)
        // Up to four actions fill one row with one column each. More than four wrap into rows of
        // six. Play is always added, so the span is never zero.
        val spanCount = if (actions.size > 4) 6 else actions.size
        recyclerOptions.layoutManager = GridLayoutManager(this@LiveActivity, spanCount)
        recyclerOptions.adapter = CompactDialogOptionsAdapter(this@LiveActivity, actions)

        dialog.setOnDismissListener { activeDialog = null }
        dialog.show()
    }

    private fun addPreviewToFavorites(channel: LiveChannel) {
        lifecycleScope.launch(Dispatchers.IO) {
            val sharedPrefs = getSharedPreferences("TVPLUSPRO_FAVORITES_" + playlistUniqueId, Context.MODE_PRIVATE)
            // The set returned by SharedPreferences must not be modified, so it is copied before
            // being toggled and written back.
            val favSet = (sharedPrefs.getStringSet("FAV_CHANNELS_LIVE", setOf()) ?: setOf()).toMutableSet()
            // A channel is identified by category, name and URL together. The same channel under
            // another category counts as a separate favourite.
            val serializedData = "${channel.category_id}::${channel.clean_name}::${channel.stream_url}"

            withContext(Dispatchers.Main) {
                // The same button adds or removes, depending on whether the key is already stored.
                if (favSet.contains(serializedData)) {
                    favSet.remove(serializedData)
                    Toast.makeText(this@LiveActivity, getString(R.string.toast_removed_fav_channel, channel.clean_name), Toast.LENGTH_SHORT).show()
                } else {
                    favSet.add(serializedData)
                    Toast.makeText(this@LiveActivity, getString(R.string.toast_added_fav_channel, channel.clean_name), Toast.LENGTH_SHORT).show()
                }
                sharedPrefs.edit().putStringSet("FAV_CHANNELS_LIVE", favSet).apply()
            }
        }
    }

    private fun playCategoryAction(dialog: Dialog, isLocked: Boolean, activity: LiveActivity, category: LiveCategory) {
        dialog.dismiss()
        if (isLocked) {
            // A locked category runs the same steps only after the PIN check succeeds.
            activity.checkOrSetPin {
                activity.isViewingFavorites = category.category_id == "FAV_LIVE_ID"
                activity.currentCategoryId = category.category_id
                activity.fetchChannelsForCategoryAPI(activity.currentCategoryId, autoPlayFirst = false)
            }
        } else {
            activity.isViewingFavorites = category.category_id == "FAV_LIVE_ID"
            activity.currentCategoryId = category.category_id
            activity.fetchChannelsForCategoryAPI(activity.currentCategoryId, autoPlayFirst = false)
        }
    }

    private fun openManageGroup(dialog: Dialog, activity: LiveActivity, category: LiveCategory) {
        dialog.dismiss()
        val intent = Intent(activity, ManageGroupActivity::class.java)
        intent.putExtra("GROUP_ID", category.category_id)
        intent.putExtra("GROUP_NAME", category.category_name)
        activity.startActivity(intent)
    }

    private fun toggleFavoriteCategory(dialog: Dialog, category: LiveCategory, favCategories: MutableList<String>, activity: LiveActivity) {
        dialog.dismiss()
        val catId = category.category_id
        val wasFav = favCategories.contains(catId)

        if (!wasFav) {
            favCategories.add(catId)
            Toast.makeText(activity, activity.getString(R.string.toast_added_favorite), Toast.LENGTH_SHORT).show()
        } else {
            favCategories.remove(catId)
            Toast.makeText(activity, activity.getString(R.string.toast_removed_favorite), Toast.LENGTH_SHORT).show()
        }
        PreferenceListStore.putList(favCategories, activity.getSharedPreferences("TVPLUSPRO_FAVORITES_" + activity.playlistUniqueId, Context.MODE_PRIVATE).edit(), "FAV_CATEGORIES_LIVE")

        val currentIndex = activity.categoriesList.indexOfFirst { it.category_id == category.category_id }
        if (currentIndex != -1) {
            val itemToMove = activity.categoriesList[currentIndex]
            val cleanName = itemToMove.category_name.replace("⭐ ", "")
            // The star is stripped first, so adding it back never doubles the prefix, and removing
            // it leaves the plain name.
            val updatedItem = itemToMove.copy(category_name = if (!wasFav) "⭐ $cleanName" else cleanName)
            // The item is removed before the anchor and starred count are computed, so both refer
            // to the list without it and it is not counted as one of the starred entries.
            activity.categoriesList.removeAt(currentIndex)

            // The moved item goes after the fixed and custom entries and behind the starred ones already there
            val systemBottomIndex = activity.categoriesList.indexOfLast { it.category_id in arrayOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID") || it.category_id.startsWith("CUSTOM_") }
            val activeFavReorderCount = activity.categoriesList.drop(systemBottomIndex + 1).count { it.category_name.startsWith("⭐ ") }
            // Example: with [ALL_LIVE_ID, FAV_LIVE_ID, CUSTOM_1, ⭐ A, B, C], starring C removes it
            // from index 5. The last fixed or custom entry is at index 2, and one starred item
            // follows it, so C goes in at index 4. If there are no fixed or custom entries,
            // indexOfLast gives -1 and counting starts at index 0.
            val targetInsertIndex = systemBottomIndex + 1 + activeFavReorderCount
            activity.categoriesList.add(targetInsertIndex, updatedItem)

            // Keeps the highlighted row on the same category after the move. In the example, a
            // selection at index 4 (B) ends up at index 5, because C was inserted above it from
            // below.
            if (activity.categoryAdapter.selectedPosition == currentIndex) {
                activity.categoryAdapter.selectedPosition = targetInsertIndex
            } else if (currentIndex < activity.categoryAdapter.selectedPosition && targetInsertIndex >= activity.categoryAdapter.selectedPosition) {
                activity.categoryAdapter.selectedPosition = activity.categoryAdapter.selectedPosition - 1
            } else if (currentIndex > activity.categoryAdapter.selectedPosition && targetInsertIndex <= activity.categoryAdapter.selectedPosition) {
                activity.categoryAdapter.selectedPosition = activity.categoryAdapter.selectedPosition + 1
            }

            // Only playlist categories are renumbered, as 1, 2, 3… in list order. Fixed and
            // CUSTOM_ entries keep their sortOrder and do not use up a number.
            var sortOrder = 1
            for (i in activity.categoriesList.indices) {
                val item = activity.categoriesList[i]
                if (item.category_id !in arrayOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID") && !item.category_id.startsWith("CUSTOM_")) {
                    activity.categoriesList[i] = item.copy(sortOrder = sortOrder)
                    sortOrder++
                }
            }
            activity.categoryAdapter.updateData(activity.categoriesList.toList())
            activity.saveCategoryCustomOrder(activity.categoriesList)
        }
    }

    private fun moveCategoryUp(dialog: Dialog, activity: LiveActivity, category: LiveCategory) {
        dialog.dismiss()
        val currentIndex = activity.categoriesList.indexOf(category)
        val systemBottomIndex = activity.categoriesList.indexOfLast { it.category_id in arrayOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID") || it.category_id.startsWith("CUSTOM_") }
        // A category can never move above the first slot after the fixed and custom entries. If
        // the category is not found in the list, indexOf gives -1 and nothing changes.
        if (currentIndex > systemBottomIndex + 1) {
            Collections.swap(activity.categoriesList, currentIndex, currentIndex - 1)
            var sortOrder = 1
            for (i in activity.categoriesList.indices) {
                val item = activity.categoriesList[i]
                if (item.category_id !in arrayOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID") && !item.category_id.startsWith("CUSTOM_")) {
                    activity.categoriesList[i] = item.copy(sortOrder = sortOrder)
                    sortOrder++
                }
            }
            activity.categoryAdapter.updateData(activity.categoriesList.toList())
            activity.saveCategoryCustomOrder(activity.categoriesList)
        }
    }

    /**
     * The bootstrap addresses let the DNS-over-HTTPS server's own hostname be reached without a
     * lookup through system DNS.
     */
    private fun createSharedDnsClient(): DnsOverHttps {
        return DnsOverHttps.Builder()
            .client(sharedClient)
            .url("https://cloudflare-dns.com/dns-query".toHttpUrl())
            .bootstrapDnsHosts(
                InetAddress.getByName("1.1.1.1"),
                InetAddress.getByName("1.0.0.1")
            )
            .build()
    }

    /**
     * Builds the shared OkHttpClient that sends the app's User-Agent with every request.
     */
    private fun createSharedHttpClient(): OkHttpClient {
        return OkHttpClient.Builder().addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // header() replaces any User-Agent already set on the request instead of adding a
                // second one.
                val request = chain.request().newBuilder()
                    .header("User-Agent", "TVPlusPro") // Custom identifier
                    .build()
                return chain.proceed(request)
            }
        }).build()
    }

}
