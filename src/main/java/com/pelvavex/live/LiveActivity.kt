package com.pelvavex.live

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelvavex.R
import com.pelvavex.settings.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import java.net.InetAddress
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit

@SuppressLint("UnsafeOptInUsageError")
class LiveActivity : BaseActivity() {

    // DNS : Cloudflare DoH avec du Bootstrapping
    companion object {
        // OPTIMISATION RAM : Réutilisation des objets lourds
        private val sharedClient by lazy { OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build() }
        /**
         * Lazy and held in the companion, so every LiveActivity instance shares one resolver and
         * one client. It is built on first use, not at class load.
         */
        val sharedDns by lazy {
            // The Cloudflare resolver's address is given as raw bytes, so reaching the DoH
            // endpoint never depends on the system DNS. getByAddress builds the address without
            // any lookup.
            val cloudflareIp = InetAddress.getByAddress(byteArrayOf(1, 1, 1, 1))
            DnsOverHttps.Builder().client(sharedClient).url("https://cloudflare-dns.com/dns-query".toHttpUrl()).bootstrapDnsHosts(cloudflareIp).build()
        }
    }

    private lateinit var previewContainer: FrameLayout; private lateinit var layoutCategories: LinearLayout; private lateinit var layoutChannels: LinearLayout
    private lateinit var videoSurfaceContainer: FrameLayout; private lateinit var previewLoading: ProgressBar; private lateinit var previewError: TextView
    private lateinit var imgDemoPreview: ImageView; private lateinit var btnBigPlay: ImageView; private lateinit var previewFocusBorder: View
    private lateinit var tvPreviewChannelName: TextView; lateinit var tvPreviewProgramInfo: TextView; private lateinit var btnSideSearch: LinearLayout
    private lateinit var tvEpgChannelName: TextView; lateinit var tvEpgProgramInfo: TextView; private lateinit var epgContainer: LinearLayout
    lateinit var listCategories: StrictFocusRecyclerView; lateinit var gridChannels: StrictFocusRecyclerView; lateinit var etSearch: EditText
    private lateinit var navHome: TextView; private lateinit var navLive: TextView; private lateinit var navMovies: TextView; private lateinit var navSeries: TextView
    lateinit var btnCatchUp: TextView; lateinit var btnSearchPreview: TextView; private lateinit var btnBack: LinearLayout; lateinit var btnAddToFav: TextView

    private lateinit var previewEngine: ExoPlayerPreviewEngineImpl

    /**
     * Volatile so a new preview channel is seen by reads on other threads.
     */
    @Volatile var currentPreviewChannel: LiveChannel? = null; var isViewingFavorites = false
    private var currentEpgList: List<EpgItem> = ArrayList()
    private var isFirstAppLoad = true
    private var lastSelectedChannelIndex = 0 // MÉMOIRE : Pour sauvegarder la position dans la liste de chaînes

    // CACHE BRUT des chaînes en RAM
    lateinit var globalChannelsRamCache : List<LiveChannel>

    lateinit var categoryAdapter: CategoryLiveAdapter

    // VARIABLE POUR STOCKER LE TYPE DE FLUX (ts / m3u8)
    private var cachedStreamFormat = "ts"

    private lateinit var channelAdapter : LiveAdapter

    private var debouncePreviewJob: Job? = null
    private var epgJob: Job? = null
    private var searchJob: Job? = null
    private var previewRunnable: Runnable? = null
    private var previewFocusChangeListener: View.OnFocusChangeListener? = null

    private var categoriesList: List<LiveCategory> = ArrayList()
    private var currentDisplayedChannels: List<LiveChannel> = ArrayList()

    // CACHES (Indépendants de l'IHM)
    var currentCategoryChannelsCache: List<LiveChannel> = ArrayList()
    val categoryChannelCountsCache = HashMap<String, Int>()

    private var currentCategoryId = ""
    val cachedFavoritesSet = HashSet<Int>()

    private val cachedLockedCategoriesSet = HashSet<String>()

    var playlistUniqueId = "default"

    private val lifecycleHandler = Handler(Looper.getMainLooper())

    private var isReturningFromFullscreen = false // Traque le retour vers l'écran

    private fun getLockedCategories(): List<String> {
        // Gson returns null for the JSON literal "null", so the fallback keeps the result
        // non-null.
        val savedJson = getSharedPreferences("TVPLUSPRO_SETTINGS_$playlistUniqueId", Context.MODE_PRIVATE).getString("LOCKED_CATEGORIES_LIVE", "[]")
        return Gson().fromJson(savedJson, object : TypeToken<ArrayList<String>>() {}.type) ?: arrayListOf()

    }

    private fun getFormattedStreamUrl(originalUrl: String): String { var formattedUrl = originalUrl.trim(); if (cachedStreamFormat == "m3u8") { if (formattedUrl.endsWith(".ts")) formattedUrl = formattedUrl.removeSuffix(".ts") + ".m3u8" else if (!formattedUrl.endsWith(".m3u8")) formattedUrl += ".m3u8" } else if (cachedStreamFormat == "ts") { if (formattedUrl.endsWith(".m3u8")) formattedUrl = formattedUrl.removeSuffix(".m3u8") }; return formattedUrl }
    private fun getFavoriteCategories(): List<String> { val savedJson = getSharedPreferences("TVPLUSPRO_FAVORITES_$playlistUniqueId", Context.MODE_PRIVATE).getString("FAV_CATEGORIES_LIVE", "[]"); return Gson().fromJson(savedJson, object : TypeToken<ArrayList<String>>() {}.type) ?: arrayListOf() }
    private fun getHiddenCategories(): List<String> { val savedJson = getSharedPreferences("TVPLUSPRO_SETTINGS_$playlistUniqueId", Context.MODE_PRIVATE).getString("HIDDEN_CATEGORIES_LIVE", "[]"); return Gson().fromJson(savedJson, object : TypeToken<ArrayList<String>>() {}.type) ?: emptyList() }
    private fun getCustomGroups(): List<LiveCategory> { val savedJson = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_LIVE_$playlistUniqueId", Context.MODE_PRIVATE).getString("GROUPS", "[]"); return Gson().fromJson(savedJson, object : TypeToken<ArrayList<LiveCategory>>() {}.type) ?: emptyList() }
    private fun getCustomGroupChannels(groupId: String): MutableList<LiveChannel> { val json = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_$playlistUniqueId", Context.MODE_PRIVATE).getString("CHANNELS_$groupId", "[]"); return Gson().fromJson(json, object : TypeToken<ArrayList<LiveChannel>>() {}.type) ?: arrayListOf() }
    private fun getHiddenChannels(): List<Int> { val json = getSharedPreferences("TVPLUSPRO_SETTINGS_$playlistUniqueId", Context.MODE_PRIVATE).getString("HIDDEN_CHANNELS", "[]"); return Gson().fromJson(json, object : TypeToken<ArrayList<Int>>() {}.type) ?: emptyList() }

    /**
     * Hidden channels are dropped by stream_id before any renaming. A saved name replaces the
     * original only when its key exists and holds a non-null value. Otherwise the channel passes
     * through as is.
     */
    fun filterHiddenChannelsAndRename(rawList: List<LiveChannel>): List<LiveChannel> { val hiddenSet = getHiddenChannels().toHashSet(); val savedNames = getSharedPreferences("TVPLUSPRO_NAMES_$playlistUniqueId", Context.MODE_PRIVATE); return rawList.asSequence()
        .filter {
            !hiddenSet.contains(it.stream_id) }
        .map {
            if (savedNames.contains("NAME_${it.stream_id}")) {
                it.copy(
                    name = savedNames.getString("NAME_${it.stream_id}", null) ?: return@map it)
            }

            else it }.toList() }

    /**
     * Removes both the group entry and its stored channel list, so a later group with the same id
     * starts empty.
     */
    private fun deleteCustomGroup(groupId: String) { val groups = getCustomGroups().toMutableList(); groups.removeAll { it.category_id == groupId }; saveCustomGroups(groups); getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_$playlistUniqueId", Context.MODE_PRIVATE).edit().remove("CHANNELS_$groupId").apply() }

    // Les compteurs de catégories ne sont pas récupérés depuis l'API : on termine directement
    private fun fetchCategoryCountsFromAPI(completeList: List<LiveCategory>, onComplete: () -> Unit) { onComplete() }

    /**
     * Channels are matched by url. With no saved order, the list is returned unchanged. Saved urls
     * with no matching channel are skipped. Unmatched channels are appended in their original
     * order, since associateBy keeps insertion order. If two channels share a url, only the last
     * one survives.
     */
    private fun applyChannelCustomOrder(categoryId: String, currentList: MutableList<LiveChannel>): MutableList<LiveChannel> { val orderJson = getSharedPreferences("TVPLUSPRO_ORDERS_$playlistUniqueId", Context.MODE_PRIVATE).getString("ORDER_LIVE_$categoryId", null) ?: return currentList; val savedOrderUrls = Gson().fromJson<List<String>>(orderJson, object : TypeToken<ArrayList<String>>() {}.type) ?: emptyList(); val channelMap = currentList.associateBy { it.url }.toMutableMap(); val ordered = mutableListOf<LiveChannel>(); for (savedUrl in savedOrderUrls) { channelMap[savedUrl]?.let { ordered.add(it); channelMap.remove(savedUrl) } }; ordered.addAll(channelMap.values); return ordered }
    /**
     * Categories are matched by category_id. An empty saved order returns a copy of the list.
     * Listed ids come first, in saved order, and the rest follow in their original order. If
     * several categories share an id, only the first is kept.
     */
    private fun applyCategoryCustomOrder(list: MutableList<LiveCategory>): MutableList<LiveCategory> { val orderJson = getSharedPreferences("TVPLUSPRO_ORDERS_$playlistUniqueId", Context.MODE_PRIVATE).getString("ORDER_CATEGORIES_LIVE", "[]"); val savedOrder = Gson().fromJson<List<String>>(orderJson, object : TypeToken<ArrayList<String>>() {}.type) ?: emptyList(); if (savedOrder.isEmpty()) return list.toMutableList(); val orderedList = mutableListOf<LiveCategory>(); for (catId in savedOrder) { list.firstOrNull { it.category_id == catId }?.let { orderedList.add(it) } }; orderedList.addAll(list.filter { !savedOrder.contains(it.category_id) }); return orderedList }

    // --- BOÎTES DE DIALOGUE PIN AVEC TOASTS DYNAMIQUES ---
    private var activeDialog: Dialog? = null
    private fun checkOrSetPin(onSuccess: () -> Unit) {
        // Read from the un-suffixed settings file, so one PIN covers every playlist.
        val prefs = getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
        val savedPin = prefs.getString("PARENTAL_PIN", "")
        // No saved PIN switches every label to create mode. An empty entry is refused, and
        // onSuccess runs only after a save or an exact match.
        val inputPin = EditText(this).apply { inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD; hint = if (savedPin.isNullOrEmpty()) getString(R.string.pin_hint_create) else getString(R.string.pin_hint_enter); setPadding(40, 40, 40, 40); setTextColor(android.graphics.Color.BLACK); setBackgroundColor(android.graphics.Color.WHITE) }

        // Closes any earlier PIN dialog first, so dialogs never stack and activeDialog always
        // refers to the one shown.
        activeDialog?.dismiss()
        activeDialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(if (savedPin.isNullOrEmpty()) getString(R.string.pin_title_create) else getString(R.string.pin_title_enter)).setMessage(if (savedPin.isNullOrEmpty()) getString(R.string.pin_msg_create_master) else getString(R.string.pin_msg_protected)).setView(inputPin).setPositiveButton(if (savedPin.isNullOrEmpty()) getString(R.string.btn_save) else getString(R.string.btn_unlock)) { _, _ ->
            val enteredPin = inputPin.text.toString(); if (savedPin.isNullOrEmpty()) { if (enteredPin.isNotEmpty()) { prefs.edit().putString("PARENTAL_PIN", enteredPin).apply(); Toast.makeText(this, getString(R.string.toast_pin_saved), Toast.LENGTH_SHORT).show(); onSuccess() } else Toast.makeText(this, getString(R.string.toast_pin_empty), Toast.LENGTH_SHORT).show() } else { if (enteredPin == savedPin) onSuccess() else Toast.makeText(this, getString(R.string.toast_pin_incorrect), Toast.LENGTH_SHORT).show() }
        }.setNegativeButton(getString(R.string.btn_cancel_dialog), null).show()
    }

    /**
     * Back or Escape closes an open PIN dialog and consumes the key, so the activity itself does
     * not react to it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean { if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && activeDialog?.isShowing == true) { activeDialog?.dismiss(); return true }; return super.onKeyDown(keyCode, event) }

    /**
     * Each call cancels the pending preview, so only a channel that stays focused for 400 ms
     * starts playing. The destroyed/finishing check stops playback from starting after the
     * activity is gone.
     */
    private fun debouncePlayPreview(channel: LiveChannel) { debouncePreviewJob?.cancel(); debouncePreviewJob = lifecycleScope.launch(Dispatchers.Main) { delay(400); if (!isDestroyed && !isFinishing) playChannelInPreview(channel) } }

}
