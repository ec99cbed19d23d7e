/*
 * Runs the live-TV screen: a category list, a channel list, and a preview player with a short
 * programme guide. Categories come from the local database or a demo entry, then are hidden,
 * renamed, starred, ordered and counted from per-playlist SharedPreferences; choosing one loads
 * its channels through fetchChannelsForCategoryAPI. Previewing starts the stream and two guide
 * requests to the playlist's player_api.php; for http URLs, privacy mode sends them to an address
 * resolved over DNS-over-HTTPS, keeping the original Host header. Edits are stored in preference
 * files named with playlistUniqueId, which onCreate sets first. The preview engine lives from
 * onResume to onPause.
 */
package com.pelvavex.live

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelvavex.R
import com.pelvavex.epg.EpgGuideDialog
import com.pelvavex.movies.MoviesActivity
import com.pelvavex.series.SeriesActivity
import com.pelvavex.settings.BaseActivity
import com.pelvavex.settings.BaseStreamingEngine
import com.pelvavex.settings.DatabaseHelper
import com.pelvavex.settings.M3UParser
import com.pelvavex.settings.MainActivity
import com.pelvavex.utils.FocusManager
import java.net.InetAddress
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.dnsoverhttps.DnsOverHttps
import org.json.JSONObject
import unnamed.PreferenceListStore
import unnamed.urlHost

/**
 * All screen state lives in fields shared by the main thread and by coroutines on the IO and
 * Default dispatchers. Per-playlist data goes to preference files whose names end in
 * playlistUniqueId. The PIN, privacy mode, time format, stream format and global category order
 * sit in the common TVPLUSPRO_SETTINGS file. Only one dialog is tracked at a time, in
 * activeDialog, and onKeyDown closes it on back or escape while it is showing.
 */
@SuppressLint("UnsafeOptInUsageError")
class LiveActivity : BaseActivity() {

    // DNS : Cloudflare DoH avec du Bootstrapping
    companion object {
        // OPTIMISATION RAM : Réutilisation des objets lourds
        private val sharedClient by lazy { OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build() }
        /**
         * Built on first use and then reused by both guide requests. Lookups go to the
         * DNS-over-HTTPS endpoint through sharedClient, so they share its 5-second connect and
         * read timeouts and its 15-second call limit. The bootstrap address lets the resolver
         * reach that endpoint without asking the system resolver for the endpoint's own name.
         * getByAddress builds the address from the bytes without any network lookup.
         */
        val sharedDns by lazy {
            val cloudflareIp = InetAddress.getByAddress(byteArrayOf(1, 1, 1, 1))
            DnsOverHttps.Builder().client(sharedClient).url("https://cloudflare-dns.com/dns-query".toHttpUrl()).bootstrapDnsHosts(cloudflareIp).build()
        }

        /**
         * Opens the full-screen player on the non-demo path. currentUrl is the formatted stream
         * URL, and streamUrl is what getPrivacyUrl returned for it. When both have a host, the
         * same host swap is applied to every neighbour URL, so the player's channel list points
         * where the chosen stream does. Example: if privacy mode turned host h into address a,
         * every occurrence of h in each neighbour's formatted URL becomes a. With privacy mode
         * off, both hosts are equal and nothing changes.
         */
        private fun launchFullscreenPlayer(activity: LiveActivity, channel: LiveChannel, currentUrl: String, streamUrl: String) {
            val intent = Intent(activity, LivePlayerActivity::class.java).apply {
                putExtra("STREAM_URL", streamUrl)
                putExtra("STREAM_TITLE", channel.name)
                putExtra("STREAM_TYPE", "LIVE")
            }

            val currentHost = Uri.parse(currentUrl).host ?: ""
            val streamHost = Uri.parse(streamUrl).host ?: ""

            // Pass at most 100 channels on each side of the selected one to the player.
            val currentIndex = activity.currentDisplayedChannels.indexOfFirst { it.stream_id == channel.stream_id }
            // A channel missing from the displayed list is treated as position 0, so the window
            // starts at the head of the list and CURRENT_INDEX becomes 0. STREAM_URL still names
            // the chosen channel.
            val safeCurrentIndex = if (currentIndex == -1) 0 else currentIndex
            // Example: with 500 channels and the selection at 350, start is 250 and end is 450, so
            // 201 channels are passed. With the selection at 20, start is 0 and end is 120. The
            // min and max calls keep both ends inside the list.
            val startIndex = Math.max(0, safeCurrentIndex - 100)
            val endIndex = Math.min(activity.currentDisplayedChannels.size - 1, safeCurrentIndex + 100)

            // subList excludes its second argument, hence endIndex + 1. The result is a view of
            // currentDisplayedChannels that the map calls below read at once. An empty list falls
            // back to the chosen channel alone.
            val channelsToPass = if (activity.currentDisplayedChannels.isNotEmpty()) {
                activity.currentDisplayedChannels.subList(startIndex, endIndex + 1)
            } else {
                listOf(channel)
            }

            // CURRENT_INDEX is the selection's place inside the passed window, not in the whole
            // list: 350 - 250 = 100 and 20 - 0 = 20 in the examples above.
            val indexOffset = if (currentIndex == -1) 0 else (safeCurrentIndex - startIndex)

            // Each neighbour URL gets the same .ts or .m3u8 treatment as the chosen stream through
            // getFormattedStreamUrl. replace swaps every occurrence of the host text anywhere in
            // the URL, not only in the host part.
            intent.putExtra("CHANNEL_URLS", channelsToPass.map {
                var urlToPass = activity.getFormattedStreamUrl(it.url.trim())
                if (currentHost.isNotEmpty() && streamHost.isNotEmpty()) urlToPass = urlToPass.replace(currentHost, streamHost)
                urlToPass
            }.toTypedArray())
            
            // The names, ids and icons arrays are built from the same window, in the same order,
            // as CHANNEL_URLS, so index i in each array describes one channel. A missing icon
            // becomes an empty string.
            intent.putExtra("CHANNEL_NAMES", channelsToPass.map { it.name }.toTypedArray())
            intent.putExtra("CHANNEL_IDS", channelsToPass.map { it.stream_id }.toIntArray())
            intent.putExtra("CHANNEL_ICONS", channelsToPass.map { it.stream_icon ?: "" }.toTypedArray())
            intent.putExtra("CURRENT_INDEX", indexOffset)
            activity.startActivity(intent)
        }

        /**
         * Key inside the per-playlist custom-groups file. getCustomGroups reads the same literal,
         * so the two must change together.
         */
        private const val KEY_CUSTOM_GROUPS = "GROUPS"

        /**
         * Key for the locked category ids in the per-playlist settings file. saveLockedCategories
         * writes it, and getLockedCategories reads the same literal.
         */
        private const val KEY_LOCKED_CATEGORIES = "LOCKED_CATEGORIES_LIVE"
        /**
         * Prefix of a category's saved channel order, followed by the category id.
         * applyChannelCustomOrder reads ORDER_LIVE_<id> with the same prefix, and favourites use
         * ORDER_LIVE_FAV_LIVE_ID.
         */
        private const val KEY_CHANNEL_ORDER_PREFIX = "ORDER_LIVE_"
        /**
         * Prefix for a custom group's stored channel list, followed by the group id.
         * getCustomGroupChannels and deleteCustomGroup write the same CHANNELS_ prefix literally.
         */
        private const val KEY_CHANNELS_PREFIX = "CHANNELS_"
    }

    /**
     * Views bound by findViewById in onCreate. Reading any of these lateinit fields before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var previewContainer: FrameLayout; private lateinit var layoutCategories: LinearLayout; private lateinit var layoutChannels: LinearLayout
    private lateinit var videoSurfaceContainer: FrameLayout; private lateinit var previewLoading: ProgressBar; private lateinit var previewError: TextView
    private lateinit var imgDemoPreview: ImageView; private lateinit var btnBigPlay: ImageView; private lateinit var previewFocusBorder: View
    private lateinit var tvPreviewChannelName: TextView; lateinit var tvPreviewProgramInfo: TextView; private lateinit var btnSideSearch: LinearLayout
    private lateinit var tvEpgChannelName: TextView; lateinit var tvEpgProgramInfo: TextView; private lateinit var epgContainer: LinearLayout
    lateinit var listCategories: StrictFocusRecyclerView; lateinit var gridChannels: StrictFocusRecyclerView; lateinit var etSearch: EditText
    private lateinit var navHome: TextView; private lateinit var navLive: TextView; private lateinit var navMovies: TextView; private lateinit var navSeries: TextView
    lateinit var btnCatchUp: TextView; lateinit var btnSearchPreview: TextView; private lateinit var btnBack: LinearLayout; lateinit var btnAddToFav: TextView

    /**
     * Null until initPreviewPlayer runs in onResume. It is set back to null after release in
     * onPause and onDestroy, so every use goes through ?. and a paused screen holds no player.
     */
    private var previewEngine: ExoPlayerPreviewEngineImpl? = null

    /**
     * currentPreviewChannel is the channel last sent to the preview. It drives the preview click,
     * the favourite and catch-up buttons, and the replay after resume. isViewingFavorites is set
     * together with currentCategoryId whenever a category is opened.
     */
    @Volatile var currentPreviewChannel: LiveChannel? = null; var isViewingFavorites = false
    var currentEpgList = mutableListOf<EpgItem>()
    /**
     * Stays true until FocusManager.guardGridFocus calls back into onChannelFirstLoad. While it is
     * true, onResume does not rebuild the categories.
     */
    var isFirstAppLoad = true
    var lastSelectedChannelIndex = 0 // MÉMOIRE : Pour sauvegarder la position dans la liste de chaînes

    // CACHE BRUT des chaînes en RAM
    var globalChannelsRamCache: List<LiveChannel>? = null

    /**
     * Created by the first updateCategoryList call. Code that can run earlier than that checks
     * ::categoryAdapter.isInitialized.
     */
    lateinit var categoryAdapter: CategoryLiveAdapter

    // VARIABLE POUR STOCKER LE TYPE DE FLUX (ts / m3u8)
    private var cachedStreamFormat = "ts"

    /**
     * Created by the first updateChannelGrid call, with that call's playlist URL as its guide
     * source. Later calls only swap its data.
     */
    private lateinit var channelAdapter : LiveAdapter

    /**
     * Pending 400 ms wait before a preview starts. Every debouncePlayPreview call replaces it, and
     * onPause and onDestroy cancel it.
     */
    private var debouncePreviewJob: Job? = null
    /**
     * Guide requests for the channel in the preview. The job is cancelled when another channel is
     * previewed or the screen pauses, so an old channel's guide is dropped once cancellation is
     * seen at the switch back to Main.
     */
    private var epgJob: Job? = null
    /**
     * The latest search coroutine, started either by typing or by the keyboard's search action.
     * Each new query cancels the previous one.
     */
    private var searchJob: Job? = null
    /**
     * Delayed replay posted on lifecycleHandler in onResume. onPause and onDestroy remove it, so
     * it does not fire after the screen is left.
     */
    private var previewRunnable: Runnable? = null
    private var previewFocusChangeListener: View.OnFocusChangeListener? = null

    var categoriesList = mutableListOf<LiveCategory>()
    /**
     * The list the channel grid shows, in display order. Moves, renames, hides and the full-screen
     * neighbour window all index into it, and each edit passes it back to updateChannelGrid.
     */
    var currentDisplayedChannels = mutableListOf<LiveChannel>()

    // CACHES (Indépendants de l'IHM)
    var currentCategoryChannelsCache = mutableListOf<LiveChannel>()
    /**
     * Channel count per category id, including ALL_LIVE_ID and FAV_LIVE_ID. It is filled from
     * stored counts, from processCategories and from edits, and saveCachedCategoryCounts writes it
     * back. getChannelCount answers 0 for an unknown id.
     */
    val categoryChannelCountsCache = HashMap<String, Int>()

    /**
     * Id of the category whose channels are shown; it is empty until one is chosen. A CUSTOM_
     * prefix or the FAV_LIVE_ID value decides which store channel edits are written to.
     */
    var currentCategoryId = ""
    /**
     * Stream ids of the favourite channels, rebuilt by updateFavoritesCache. This makes
     * isFavoriteChannelCached a set lookup rather than a preferences read.
     */
    val cachedFavoritesSet = HashSet<Int>()

    /**
     * Locked category ids copied from the preferences by updateLockedCategoriesCache.
     * isCategoryLockedCached reads this set, while isCategoryLocked reads the preferences again.
     */
    private val cachedLockedCategoriesSet = HashSet<String>()

    /**
     * Suffix of every per-playlist preferences file name, and the playlist_id in database queries.
     * onCreate sets it before any of those are read. It stays "default" only when neither an id
     * nor a URL is saved.
     */
    var playlistUniqueId = "default"

    /**
     * Main-looper handler that runs previewRunnable.
     */
    private val lifecycleHandler = Handler(Looper.getMainLooper())

    private var isReturningFromFullscreen = false // Traque le retour vers l'écran

    /**
     * Parses the stored JSON string list. A missing key gives the literal "[]" and so an empty
     * list. Gson throws on malformed JSON, and nothing here catches it.
     */
    private fun getLockedCategories(): List<String> {
        val savedJson = getSharedPreferences("TVPLUSPRO_SETTINGS_$playlistUniqueId", Context.MODE_PRIVATE).getString("LOCKED_CATEGORIES_LIVE", "[]")
        return Gson().fromJson(savedJson, object : TypeToken<ArrayList<String>>() {}.type) ?: arrayListOf()

    }

    /**
     * Rewrites the stream URL's extension to match cachedStreamFormat, which onResume reloads.
     * With m3u8, ".../123.ts" becomes ".../123.m3u8" and ".../123" gains ".m3u8". With ts,
     * ".../123.m3u8" loses its extension and ".../123.ts" stays as it is. Any other format value
     * returns the trimmed URL unchanged.
     */
    fun getFormattedStreamUrl(originalUrl: String): String { var formattedUrl = originalUrl.trim(); if (cachedStreamFormat == "m3u8") { if (formattedUrl.endsWith(".ts")) formattedUrl = formattedUrl.removeSuffix(".ts") + ".m3u8" else if (!formattedUrl.endsWith(".m3u8")) formattedUrl += ".m3u8" } else if (cachedStreamFormat == "ts") { if (formattedUrl.endsWith(".m3u8")) formattedUrl = formattedUrl.removeSuffix(".m3u8") }; return formattedUrl }
    /**
     * Category ids the user starred, stored as a JSON list per playlist. toggleFavoriteCategory
     * writes them, and processCategories uses them to split starred categories from regular ones.
     */
    private fun getFavoriteCategories(): List<String> { val savedJson = getSharedPreferences("TVPLUSPRO_FAVORITES_$playlistUniqueId", Context.MODE_PRIVATE).getString("FAV_CATEGORIES_LIVE", "[]"); return Gson().fromJson(savedJson, object : TypeToken<ArrayList<String>>() {}.type) ?: arrayListOf() }
    /**
     * Category ids hidden by deleteCategory for server categories. processCategories drops these
     * ids before building the list.
     */
    private fun getHiddenCategories(): List<String> { val savedJson = getSharedPreferences("TVPLUSPRO_SETTINGS_$playlistUniqueId", Context.MODE_PRIVATE).getString("HIDDEN_CATEGORIES_LIVE", "[]"); return Gson().fromJson(savedJson, object : TypeToken<ArrayList<String>>() {}.type) ?: emptyList() }
    /**
     * JSON list of LiveCategory entries for the user's groups. The code here treats ids that start
     * with CUSTOM_ as groups when it picks options, counts and stores.
     */
    private fun getCustomGroups(): List<LiveCategory> { val savedJson = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_LIVE_$playlistUniqueId", Context.MODE_PRIVATE).getString("GROUPS", "[]"); return Gson().fromJson(savedJson, object : TypeToken<ArrayList<LiveCategory>>() {}.type) ?: emptyList() }
    /**
     * Parses a fresh mutable list on every call. Callers can therefore edit it and save it back
     * with saveCustomGroupChannels without touching other state.
     */
    fun getCustomGroupChannels(groupId: String): MutableList<LiveChannel> { val json = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_$playlistUniqueId", Context.MODE_PRIVATE).getString("CHANNELS_$groupId", "[]"); return Gson().fromJson(json, object : TypeToken<ArrayList<LiveChannel>>() {}.type) ?: arrayListOf() }
    /**
     * Stream ids hidden by confirmHideChannel, stored as a JSON list in the per-playlist settings
     * file.
     */
    private fun getHiddenChannels(): List<Int> { val json = getSharedPreferences("TVPLUSPRO_SETTINGS_$playlistUniqueId", Context.MODE_PRIVATE).getString("HIDDEN_CHANNELS", "[]"); return Gson().fromJson(json, object : TypeToken<ArrayList<Int>>() {}.type) ?: emptyList() }

    /**
     * Drops channels whose stream id is hidden and copies in any saved NAME_<id> override.
     * Example: with hidden {7} and NAME_3=X, channels [3, 7, 9] become [3 named X, 9]. If the key
     * exists but holds no string, the channel is kept as it is. The sequence runs lazily and
     * toList builds the result once.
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
     * Removes the group from the group list, then deletes its CHANNELS_ entry from the separate
     * channels file. Both edits are applied asynchronously by apply().
     */
    private fun deleteCustomGroup(groupId: String) { val groups = getCustomGroups().toMutableList(); groups.removeAll { it.category_id == groupId }; saveCustomGroups(groups); getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_$playlistUniqueId", Context.MODE_PRIVATE).edit().remove("CHANNELS_$groupId").apply() }

    // Les compteurs de catégories ne sont pas récupérés depuis l'API : on termine directement
    private fun fetchCategoryCountsFromAPI(completeList: List<LiveCategory>, onComplete: () -> Unit) { onComplete() }

    /**
     * Puts channels in the saved URL order for the category, then appends the rest in their
     * current order. Example: saved [u3, u1] and list [u1, u2, u3] gives [u3, u1, u2]; saved URLs
     * no longer present are skipped. Channels that share a URL collapse to the last of them in
     * associateBy. With no saved order, the same list object comes back, not a copy.
     */
    fun applyChannelCustomOrder(categoryId: String, currentList: MutableList<LiveChannel>): MutableList<LiveChannel> { val orderJson = getSharedPreferences("TVPLUSPRO_ORDERS_$playlistUniqueId", Context.MODE_PRIVATE).getString("ORDER_LIVE_$categoryId", null) ?: return currentList; val savedOrderUrls = Gson().fromJson<List<String>>(orderJson, object : TypeToken<ArrayList<String>>() {}.type) ?: emptyList(); val channelMap = currentList.associateBy { it.url }.toMutableMap(); val ordered = mutableListOf<LiveChannel>(); for (savedUrl in savedOrderUrls) { channelMap[savedUrl]?.let { ordered.add(it); channelMap.remove(savedUrl) } }; ordered.addAll(channelMap.values); return ordered }
    /**
     * Orders categories by the id list that saveCategoryCustomOrder stored, then appends the
     * unsaved ones in their incoming order. Example: saved [c, a] and list [a, b, c] gives [c, a,
     * b]. An empty saved list returns a copy of the input. Each saved id costs a linear search, so
     * the work grows with saved ids times categories.
     */
    private fun applyCategoryCustomOrder(list: MutableList<LiveCategory>): MutableList<LiveCategory> { val orderJson = getSharedPreferences("TVPLUSPRO_ORDERS_$playlistUniqueId", Context.MODE_PRIVATE).getString("ORDER_CATEGORIES_LIVE", "[]"); val savedOrder = Gson().fromJson<List<String>>(orderJson, object : TypeToken<ArrayList<String>>() {}.type) ?: emptyList(); if (savedOrder.isEmpty()) return list.toMutableList(); val orderedList = mutableListOf<LiveCategory>(); for (catId in savedOrder) { list.firstOrNull { it.category_id == catId }?.let { orderedList.add(it) } }; orderedList.addAll(list.filter { !savedOrder.contains(it.category_id) }); return orderedList }

    // --- BOÎTES DE DIALOGUE PIN AVEC TOASTS DYNAMIQUES ---
    private var activeDialog: Dialog? = null
    /**
     * Asks for the parental PIN, or creates one when none is stored, and runs onSuccess only after
     * a match or a successful save. The PIN lives in the common settings file, so one PIN covers
     * every playlist. An empty entry on creation is refused with a toast. A wrong entry also shows
     * a toast and leaves onSuccess unrun, and Cancel does nothing.
     */
    private fun checkOrSetPin(onSuccess: () -> Unit) {
        val prefs = getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
        val savedPin = prefs.getString("PARENTAL_PIN", "")
        val inputPin = EditText(this).apply { inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD; hint = if (savedPin.isNullOrEmpty()) getString(R.string.pin_hint_create) else getString(R.string.pin_hint_enter); setPadding(40, 40, 40, 40); setTextColor(android.graphics.Color.BLACK); setBackgroundColor(android.graphics.Color.WHITE) }

        // Only one dialog is tracked: the previous one is closed before this one replaces it, so
        // onKeyDown and the back callback dismiss the dialog actually on screen.
        activeDialog?.dismiss()
        activeDialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(if (savedPin.isNullOrEmpty()) getString(R.string.pin_title_create) else getString(R.string.pin_title_enter)).setMessage(if (savedPin.isNullOrEmpty()) getString(R.string.pin_msg_create_master) else getString(R.string.pin_msg_protected)).setView(inputPin).setPositiveButton(if (savedPin.isNullOrEmpty()) getString(R.string.btn_save) else getString(R.string.btn_unlock)) { _, _ ->
            val enteredPin = inputPin.text.toString(); if (savedPin.isNullOrEmpty()) { if (enteredPin.isNotEmpty()) { prefs.edit().putString("PARENTAL_PIN", enteredPin).apply(); Toast.makeText(this, getString(R.string.toast_pin_saved), Toast.LENGTH_SHORT).show(); onSuccess() } else Toast.makeText(this, getString(R.string.toast_pin_empty), Toast.LENGTH_SHORT).show() } else { if (enteredPin == savedPin) onSuccess() else Toast.makeText(this, getString(R.string.toast_pin_incorrect), Toast.LENGTH_SHORT).show() }
        }.setNegativeButton(getString(R.string.btn_cancel_dialog), null).show()
    }

    /**
     * Back or escape while a tracked dialog is showing closes it and consumes the key. Other keys,
     * and back when no dialog is showing, fall through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean { if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && activeDialog?.isShowing == true) { activeDialog?.dismiss(); return true }; return super.onKeyDown(keyCode, event) }

    /**
     * Waits 400 ms before starting the preview and cancels the previous wait. Moving focus across
     * three channels within that time therefore plays only the last one. The finishing check skips
     * playback when the activity is being torn down.
     */
    fun debouncePlayPreview(channel: LiveChannel) { debouncePreviewJob?.cancel(); debouncePreviewJob = lifecycleScope.launch(Dispatchers.Main) { delay(400); if (!isDestroyed && !isFinishing) playChannelInPreview(channel) } }


    /**
     * Creates the preview engine only when none exists, so repeated calls while resumed reuse it.
     * onPause releases and clears the engine, so each onResume builds a fresh one inside a cleared
     * surface container. The listener maps engine states to the spinner and error views.
     */
    fun initPreviewPlayer() {
        if (previewEngine == null) {
            previewEngine = ExoPlayerPreviewEngineImpl()
            videoSurfaceContainer.removeAllViews()
            previewEngine?.initialize(this, videoSurfaceContainer)

            previewEngine?.setOnEngineStateListener(object : BaseStreamingEngine.EngineStateListener {
                override fun onReady() {
                    previewLoading.visibility = View.GONE
                    previewError.visibility = View.GONE
                }
                override fun onBuffering() {
                    previewLoading.visibility = View.VISIBLE
                    previewError.visibility = View.GONE
                }
                // On a playback error, the spinner hides and the error view shows an image
                // background with no text; then the engine is stopped. The demo playlist shows its
                // demo picture with the video surface hidden, and other playlists show a signal
                // icon over a black surface.
                override fun onError(errorMessage: String) {
                    previewLoading.visibility = View.GONE
                    previewError.visibility = View.VISIBLE
                    previewError.text = ""

                    // 🌟 التحكم في أي الصور تظهر: الديمو أم الأصلية
                    if (playlistUniqueId == "demo_playlist_12345") {
                        previewError.setBackgroundResource(R.drawable.demo_live)
                        videoSurfaceContainer.visibility = View.INVISIBLE
                    } else {
                        previewError.setBackgroundResource(R.drawable.a_ic_signal)
                        videoSurfaceContainer.visibility = View.VISIBLE
                        videoSurfaceContainer.setBackgroundColor(android.graphics.Color.BLACK)
                    }

                    previewEngine?.stop()
                }
                override fun onVideoEnded() { }
            })
        }
    }

    /**
     * Fills categoryChannelCountsCache from the counts file before the first category list is
     * shown. COUNT_<id> entries are loaded only when a positive ALL_LIVE_ID total is stored, and
     * zero counts are skipped. onCreate runs this on the IO dispatcher.
     */
    private fun loadCachedCategoryCounts() {
        val prefs = getSharedPreferences("TVPLUSPRO_COUNTS_$playlistUniqueId", MODE_PRIVATE)

        val allLiveCount = prefs.getInt("ALL_LIVE_ID", 0)
        if (allLiveCount > 0) {
            categoryChannelCountsCache["ALL_LIVE_ID"] = allLiveCount

            // 🌟 الرادار الصاروخي: تحميل الأرقام المحفوظة بالقوة القهرية
            prefs.all.keys.forEach { key ->
                if (key.startsWith("COUNT_")) {
                    val catId = key.removePrefix("COUNT_")
                    val count = prefs.getInt(key, 0)
                    if (count > 0) categoryChannelCountsCache[catId] = count
                }
            }
        }

        // Favourites are counted from cachedFavoritesSet, so updateFavoritesCache must run first,
        // as it does in onCreate.
        categoryChannelCountsCache["FAV_LIVE_ID"] = cachedFavoritesSet.size

        // Custom group counts come from each group's stored channel list, not from the cached
        // COUNT_ values.
        getCustomGroups(). forEach { cg ->
            categoryChannelCountsCache[cg.category_id] = getCustomGroupChannels(cg.category_id).size
        }
    }

    /**
     * Fetches the simple guide table for the channel and writes up to three programmes (now, next,
     * later) into the preview through epgTextUpdate. When nothing usable comes back, it calls
     * epgNoInfoUpdate instead. The credentials are the username and password query parameters of
     * the saved playlist URL, and the stream id comes from the channel URL. All network and
     * parsing work happens on IO; only the UI update switches to Main.
     */
    private suspend fun loadCurrentEpg(channel: LiveChannel) {
        withContext(Dispatchers.IO) {
            val pPrefs = this@LiveActivity.getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
            val pUrl = pPrefs.getString("SAVED_PLAYLIST_URL", "") ?: return@withContext
            val pUri = android.net.Uri.parse(pUrl)
            val baseUrl = pUri.scheme + "://" + pUri.host + (if (pUri.port != -1) ":" + pUri.port else "")
            val username = pUri.getQueryParameter("username")
            val password = pUri.getQueryParameter("password")
            // Example: a channel URL ending in /123.ts gives stream id 123, since only the part
            // after the last dot is cut off.
            val sId = android.net.Uri.parse(channel.url).lastPathSegment?.substringBeforeLast(".") ?: ""
            // Returning here skips the main-thread update, so the preview keeps the loading text
            // that playChannelInPreview set.
            if (username == null || password == null || sId.isEmpty()) return@withContext
            val streamEpgUrl = "$baseUrl/player_api.php?username=${android.net.Uri.encode(username)}&password=${android.net.Uri.encode(password)}&action=get_simple_data_table&stream_id=$sId"

            val settingsPrefs = this@LiveActivity.getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
            // Privacy mode counts as on only when the setting reads "yes", which is also the value
            // used when it was never saved.
            val isPrivacyMode = settingsPrefs.getString("PRIVACY_MODE_ENABLED", "yes") == "yes"

            var targetUrl = streamEpgUrl
            // An https address keeps its host name, which its certificate names.
            if (isPrivacyMode && !streamEpgUrl.startsWith("https:")) {
                try {
                    val domain = android.net.Uri.parse(streamEpgUrl).host ?: streamEpgUrl
                    val resolved = sharedDns.lookup(domain)
                    if (resolved.isNotEmpty()) {
                        // Only the first resolved address is used, an IPv6 one in brackets, in
                        // place of the host alone. If the lookup throws or finds nothing, the
                        // request goes to the original host name.
                        targetUrl = streamEpgUrl.replaceFirst(domain, resolved[0].urlHost() ?: domain)
                    }
                } catch (_: Exception) {}
            }

            try {
                // The Host header carries the original name, so a server reached by address still
                // sees which host was asked for. When the URL was not rewritten, the header
                // repeats the URL's own host.
                val hostHeader = android.net.Uri.parse(streamEpgUrl).host ?: ""
                val reqBuilder = okhttp3.Request.Builder().url(targetUrl)
                if (hostHeader.isNotEmpty()) reqBuilder.header("Host", hostHeader)
                val resp = sharedClient.newCall(reqBuilder.build()).execute()

                // A failed status closes the response here; on success, string() reads the whole
                // body and closes it. Any exception, including malformed JSON, falls through to
                // the no-information update below.
                if (resp.isSuccessful) {
                    val resBody = resp.body?.string().orEmpty()
                    if (resBody.isNotEmpty()) {
                        val dataArray = org.json.JSONObject(resBody).optJSONArray("epg_listings")
                        if (dataArray != null && dataArray.length() > 0) {
                            val timeFormatPref = settingsPrefs.getString("TIME_FORMAT", "12")
                            val sdf12 = java.text.SimpleDateFormat("hh:mm a", java.util.Locale.ENGLISH).apply { timeZone = java.util.TimeZone.getDefault() }
                            val sdf24 = java.text.SimpleDateFormat("HH:mm", java.util.Locale.ENGLISH).apply { timeZone = java.util.TimeZone.getDefault() }
                            val sdfRaw = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH).apply { timeZone = java.util.TimeZone.getDefault() }

                            // The API's timestamps are in seconds, hence the division of the
                            // millisecond clock.
                            val curSec = System.currentTimeMillis() / 1000

                            // AKTİF OLANI ARAMA
                            var startIndex = -1
                            // First pass: find the first programme whose start..stop range
                            // includes now, both ends inclusive. Timestamps arrive as strings; a
                            // missing or non-numeric one reads as 0 and is replaced by the parsed
                            // start or end date.
                            for (i in 0 until dataArray.length()) {
                                val item = dataArray.getJSONObject(i)
                                var sts = item.optString("start_timestamp", "0")?.toLongOrNull() ?: 0L
                                var ets = item.optString("stop_timestamp", "0")?.toLongOrNull() ?: 0L
                                // parseApiDateToMillis returns 0 for empty or unparsable text, so
                                // a programme with no usable time stays at 0 and cannot match.
                                if (sts == 0L) sts = parseApiDateToMillis(sdfRaw, item.optString("start", "")) / 1000
                                if (ets == 0L) ets = parseApiDateToMillis(sdfRaw, item.optString("end", "")) / 1000

                                // Eğer şu anki zaman aralığına denk geliyorsa, AKTİF o!
                                if (sts <= curSec && curSec <= ets) {
                                    startIndex = i
                                    break
                                }
                            }

                            // EĞER AKTİF BULUNAMADIYSA (GAP VARSA) EN YAKIN GELECEĞİ BUL
                            if (startIndex == -1) {
                                // Second pass, used when now falls in a gap: pick the programme
                                // with the nearest stop time still in the future. Example: with
                                // now at 1000 and stop times 900, 1050 and 1200, the programme
                                // ending at 1050 is chosen.
                                var minDiff = Long.MAX_VALUE
                                for (i in 0 until dataArray.length()) {
                                    val item = dataArray.getJSONObject(i)
                                    var ets = item.optString("stop_timestamp", "0")?.toLongOrNull() ?: 0L
                                    if (ets == 0L) ets = parseApiDateToMillis(sdfRaw, item.optString("end", "")) / 1000
                                    if (ets > curSec) {
                                        val diff = ets - curSec
                                        if (diff < minDiff) {
                                            minDiff = diff
                                            startIndex = i
                                        }
                                    }
                                }
                            }

                            // Hiçbiri çalışmazsa (Program Çizelgesi tamamen bozuksa) listenin başından al
                            if (startIndex == -1) startIndex = 0

                            // AKTİF PROGRAMDAN İTİBAREN 3 TANE AL VE YAZDIR
                            val maxItems = kotlin.math.min(dataArray.length(), startIndex + 3)
                            // Up to three programmes from startIndex are shown. Example: with 10
                            // listings and startIndex 8, maxItems is 10, so rows 8 and 9 are
                            // labelled now and next. If every stop time has passed, startIndex is
                            // 0 and the head of the list is shown.
                            val labels = arrayOf(this@LiveActivity.getString(com.pelvavex.R.string.epg_now), this@LiveActivity.getString(com.pelvavex.R.string.epg_next), this@LiveActivity.getString(com.pelvavex.R.string.epg_later))
                            val tBuilder = StringBuilder()

                            for (ix in startIndex until maxItems) {
                                val obj = dataArray.getJSONObject(ix)
                                var title = obj.optString("title", "")
                                var startStr = obj.optString("start", "")
                                var endStr = obj.optString("end", "")
                                val stTs = obj.optString("start_timestamp", "0")?.toLongOrNull() ?: 0L
                                val etTs = obj.optString("stop_timestamp", "0")?.toLongOrNull() ?: 0L
                                val startMillis = if (stTs > 0L) stTs * 1000L else parseApiDateToMillis(sdfRaw, startStr)
                                val endMillis = if (etTs > 0L) etTs * 1000L else parseApiDateToMillis(sdfRaw, endStr)

                                try {
                                    // Titles are first tried as Base64 text. When decoding throws
                                    // or gives blank text, the raw title is kept.
                                    val decoded = String(android.util.Base64.decode(title, android.util.Base64.DEFAULT), Charsets.UTF_8)
                                    if (decoded.isNotBlank()) title = decoded
                                } catch (_: Exception) {}

                                // With a known time, the clock text follows the TIME_FORMAT
                                // setting: "24" gives HH:mm and anything else gives hh:mm a.
                                // Otherwise characters 11 to 16 of a "yyyy-MM-dd HH:mm:ss" string
                                // give HH:mm, and shorter text is used as it is.
                                if (startMillis > 0L) {
                                    startStr = if (timeFormatPref == "24") sdf24.format(java.util.Date(startMillis)) else sdf12.format(java.util.Date(startMillis))
                                } else if (startStr.length >= 16) startStr = startStr.substring(11, 16)

                                if (endMillis > 0L) {
                                    endStr = if (timeFormatPref == "24") sdf24.format(java.util.Date(endMillis)) else sdf12.format(java.util.Date(endMillis))
                                } else if (endStr.length >= 16) endStr = endStr.substring(11, 16)

                                // relativePos is 0 to 2 here, because maxItems is at most
                                // startIndex + 3, so every row gets one of the three labels.
                                val relativePos = ix - startIndex
                                val label = if (relativePos < 3) labels[relativePos] else ""

                                if (tBuilder.isNotEmpty()) tBuilder.append("\n")
                                // Each row reads "label: start ~ end  title", and rows are joined
                                // by newlines.
                                tBuilder.append("$label: $startStr ~ $endStr  $title")
                            }

                            // The UI is updated on Main, and the early return skips the
                            // no-information fallback below.
                            withContext(Dispatchers.Main) {
                                epgTextUpdate(this@LiveActivity, channel, tBuilder.toString())
                            }
                            return@withContext
                        }
                    }
                } else resp.close()
            } catch (_: Exception) {}

            // Reached when the request fails or throws, returns an empty body, or has no listings.
            withContext(Dispatchers.Main) {
                epgNoInfoUpdate(this@LiveActivity, channel)
            }
        }
    }

    /**
     * Parses an API date in the formatter's time zone into epoch milliseconds. It returns 0 for
     * empty text, a null parse result or an exception, and callers read 0 as "no time".
     */
    private fun parseApiDateToMillis(sdf: java.text.SimpleDateFormat, dateStr: String): Long {
        if (dateStr.isEmpty()) return 0L
        return try {
            sdf.parse(dateStr)?.time ?: 0L
        } catch (_: Exception) {
            0L
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // 5. SCARICA LA GUIDA DEL RENDER COMPLETA DA Xtream API
    // ══════════════════════════════════════════════════════════════════════
    private suspend fun loadFullEpgList(channel: LiveChannel) {
        // Fetches up to 50 guide entries for the channel and passes them to epgListUpdate, or
        // calls epgListClear on failure. It runs after loadCurrentEpg in the same job. Missing
        // credentials or a missing stream id return without either update.
        withContext(Dispatchers.IO) {
            val savedUrl = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
                .getString("SAVED_PLAYLIST_URL", "") ?: return@withContext

            val uri = Uri.parse(savedUrl)
            val host = "${uri.scheme}://${uri.host}${if (uri.port != -1) ":${uri.port}" else ""}"
            val username = uri.getQueryParameter("username") ?: return@withContext
            val password = uri.getQueryParameter("password") ?: return@withContext

            val pathSegments = Uri.parse(channel.url).lastPathSegment
            // The id ends at the first dot of the last path segment: 123.ts gives 123.
            val streamId = pathSegments?.substringBefore(".") ?: ""
            if (streamId.isEmpty()) return@withContext

            // Query values are URI-encoded, so credentials containing & or = stay inside their own
            // parameters.
            val originalApiUrl = "$host/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_short_epg&stream_id=$streamId&limit=50"

            val maskIp = getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
                .getString("PRIVACY_MODE_ENABLED", "yes") == "yes"

            // With privacy mode on, the request goes to the first address resolved through
            // sharedDns (an IPv6 one in brackets) instead of the host name; an https address keeps
            // its name, which its certificate names. Any lookup or replace failure falls back to
            // the unchanged URL.
            val finalApiUrl = if (maskIp && !originalApiUrl.startsWith("https:")) {
                try {
                    val epgDomain = Uri.parse(originalApiUrl).host ?: originalApiUrl
                    val resolvedAddresses = sharedDns.lookup(epgDomain)
                    if (resolvedAddresses.isNotEmpty()) {
                        try { originalApiUrl.replaceFirst(epgDomain, resolvedAddresses[0].urlHost() ?: epgDomain) }
                        catch (e: Exception) { originalApiUrl }
                    } else {
                        originalApiUrl
                    }
                } catch (e: Exception) {
                    originalApiUrl
                }
            } else {
                originalApiUrl
            }

            try {
                // The request may go to a resolved address, so the original host name is sent in
                // the Host header.
                val rawHostHeader = Uri.parse(originalApiUrl).host ?: ""

                val requestBuilder = Request.Builder().url(finalApiUrl).apply {
                    if (rawHostHeader.isNotEmpty()) header("Host", rawHostHeader)
                }

                val response = sharedClient.newCall(requestBuilder.build()).execute()

                if (response.isSuccessful) {
                    // An empty body falls through to epgListClear. A body with no epg_listings
                    // array still reaches epgListUpdate, with an empty list.
                    val bodyText = response.body?.string() ?: ""
                    if (bodyText.isNotEmpty()) {
                        val root = JSONObject(bodyText)
                        val listings = root.optJSONArray("epg_listings")
                        val items = arrayListOf<EpgItem>()

                        if (listings != null) {
                            for (i in 0 until listings.length()) {
                                val obj = listings.getJSONObject(i)
                                val rawTitle       = obj.optString("title", "")
                                val rawDescription = obj.optString("description", "")
                                val rawStart       = obj.optString("start", "")
                                val rawEnd         = obj.optString("end", "")

                                // Title and description are both tried as Base64, and a decode
                                // exception keeps the raw text. A title that decodes to blank text
                                // also falls back to the raw one.
                                val finalTitle   = try { String(Base64.decode(rawTitle, Base64.DEFAULT)) }   catch (e: Exception) { rawTitle }
                                val finalDetails = try { String(Base64.decode(rawDescription, Base64.DEFAULT)) } catch (e: Exception) { rawDescription }

                                val decodedTitle   = if (finalTitle.isNotBlank()) finalTitle else rawTitle
                                // Characters 11 to 16 of a yyyy-MM-dd HH:mm:ss value are its HH:mm
                                // part; shorter values are kept whole.
                                val formattedStart = if (rawStart.length >= 16) rawStart.substring(11, 16) else rawStart
                                val formattedEnd   = if (rawEnd.length >= 16)   rawEnd.substring(11, 16)   else rawEnd

                                items.add(EpgItem(decodedTitle, finalDetails, formattedStart, formattedEnd))
                            }
                        }

                        // The parsed list goes to the UI on Main, and the return skips the
                        // clearing fallback below.
                        withContext(Dispatchers.Main) {
                            epgListUpdate(this@LiveActivity, channel, items)
                        }
                        return@withContext
                    }
                } else response.close()
            } catch (e: Exception) {
                // In caso di errore si ripiega sulla guida vuota
            }

            withContext(Dispatchers.Main) {
                epgListClear(this@LiveActivity, channel)
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // RICERCA - azione "cerca" della tastiera
    // ══════════════════════════════════════════════════════════════════════
    private fun onSearchEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // The keyboard's search action runs applySearchQuery on the lowercased text, which is not
        // trimmed here unlike in the text watcher. It cancels any search still running, then hides
        // the keyboard and takes focus off the field. Other actions return false, so the default
        // handling still applies.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            val query = etSearch.text.toString().lowercase(Locale.ROOT)
            searchJob?.cancel()
            searchJob = lifecycleScope.launch {
                applySearchQuery(query)
            }
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            etSearch.clearFocus()
            return true
        }
        return false
    }

    // ══════════════════════════════════════════════════════════════════════
    // FOCUS - passaggio tra lista categorie e griglia canali
    // ══════════════════════════════════════════════════════════════════════
    private fun onKeyFocusChannels(targetKeyCode: Int, keyCode: Int, event: KeyEvent): Boolean {
        // On key down of the pane-switch arrow, focus moves to the remembered channel after the
        // current layout pass. The key is consumed so the list does not also move focus by itself.
        // Other keys return false.
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == targetKeyCode) {
            gridChannels.post { focusLastSelectedChannel() }
            return true
        }
        return false
    }

    // Ripristina il focus sull'ultimo canale selezionato (o sul primo se non più valido)
    private fun focusLastSelectedChannel() {
        // Focuses lastSelectedChannelIndex, or row 0 when that index is past the end. A row that
        // is not laid out has no view, so the list scrolls to it and focusChannelAt tries again on
        // the next frame. An empty list focuses the RecyclerView itself.
        if ((gridChannels.adapter?.itemCount ?: 0) > 0) {
            val position = if (lastSelectedChannelIndex < (gridChannels.adapter?.itemCount ?: 0)) lastSelectedChannelIndex else 0
            val view = gridChannels.layoutManager?.findViewByPosition(position)
            if (view != null) {
                view.requestFocus()
                return
            }
            gridChannels.scrollToPosition(position)
            gridChannels.post { focusChannelAt(position) }
            return
        }
        gridChannels.requestFocus()
    }

    /**
     * Second attempt after scrolling. If the row is still not laid out, focus goes to the list as
     * a whole instead of being lost.
     */
    private fun focusChannelAt(position: Int) {
        val view = gridChannels.layoutManager?.findViewByPosition(position)
        if (view != null) {
            view.requestFocus()
            return
        }
        gridChannels.requestFocus()
    }

    /**
     * Mirror of onKeyFocusChannels for the move back to the category list.
     */
    private fun onKeyFocusCategories(targetKeyCode: Int, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == targetKeyCode) {
            listCategories.post { focusSelectedCategory() }
            return true
        }
        return false
    }

    /**
     * Focuses the adapter's selected row, or row 0 before the adapter exists, using the same
     * scroll-then-retry steps as focusLastSelectedChannel.
     */
    private fun focusSelectedCategory() {
        val selectedPosition = if (::categoryAdapter.isInitialized) categoryAdapter.selectedPosition else 0
        val view = listCategories.layoutManager?.findViewByPosition(selectedPosition)
        if (view != null) {
            view.requestFocus()
            return
        }
        listCategories.scrollToPosition(selectedPosition)
        listCategories.post { focusCategoryAt(selectedPosition) }
    }

    /**
     * Second attempt after scrolling, falling back to focusing the whole category list.
     */
    private fun focusCategoryAt(position: Int) {
        val view = listCategories.layoutManager?.findViewByPosition(position)
        if (view != null) {
            view.requestFocus()
            return
        }
        listCategories.requestFocus()
    }

    // ══════════════════════════════════════════════════════════════════════
    // ANTEPRIMA
    // ══════════════════════════════════════════════════════════════════════
    private fun onPreviewClick(view: View) {
        // Clicking the preview opens the previewed channel full screen. Nothing happens before any
        // channel has been previewed.
        currentPreviewChannel?.let { playChannelFullscreen(it) }
    }

    // OK / Invio sull'anteprima equivalgono a un click
    private fun onPreviewKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        // D-pad centre and Enter act as a click on key down only, so one press opens full screen
        // once. The matching key up is not consumed.
        if (event.action == KeyEvent.ACTION_DOWN &&
            (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
        ) {
            view.performClick()
            return true
        }
        return false
    }

    private fun onPreviewFocusChange(view: View, hasFocus: Boolean) {
        // The border drawable swaps with focus, which gives the preview a visible focus state when
        // using a remote.
        previewFocusBorder.setBackgroundResource(
            if (hasFocus) R.drawable.live_bg_preview_focused else R.drawable.live_bg_preview_border
        )
    }

    // Riavvia l'anteprima al ritorno sull'activity, se ancora attiva
    private fun resumePreview() {
        // Replays the last previewed channel into the fresh engine unless the activity is
        // finishing or destroyed. The delayed runnable from onResume calls it.
        if (!isDestroyed && !isFinishing) {
            currentPreviewChannel?.let { playChannelInPreview(it) }
        }
    }

    /**
     * Filters on the Default dispatcher and hands the result to applyFilteredChannels on Main. An
     * empty query restores the current category's channels. Otherwise names are lowercased and
     * matched by substring against a query that callers pass already lowercased, stopping at 100
     * matches. Nothing happens while the RAM cache is null, and the isActive check ends the loop
     * once this coroutine is cancelled.
     */
    fun performSearchFilter(query: String) {
        lifecycleScope.launch(Dispatchers.Default) {
            val sourceList = globalChannelsRamCache 
            if (sourceList != null) {
                val filteredList = mutableListOf<LiveChannel>()
                if (query.isEmpty()) {
                    filteredList.addAll(currentCategoryChannelsCache)
                } else {
                    for (channel in sourceList) {
                        if (!isActive) return@launch
                        if (channel.name.lowercase().contains(query)) {
                            filteredList.add(channel)
                            if (filteredList.size >= 100) break
                        }
                    }
                }
                withContext(Dispatchers.Main) { applyFilteredChannels(this@LiveActivity, filteredList) }
            }
        }
    }

    /**
     * Turns server categories into the final category list on IO, then hands it to
     * applyFinalizedCategories on Main. Hidden ids are dropped, saved names applied, and starred
     * categories split from regular ones and ordered. The fixed entries and custom groups go in
     * front. Each entry gets an orderIndex and a channel count, and the counts also land in
     * categoryChannelCountsCache.
     */
    private fun processCategories(serverCategories: List<LiveCategory>) {
        lifecycleScope.launch(Dispatchers.IO) {
            val hiddenSet = getHiddenCategories()

            val namePrefs = getSharedPreferences("TVPLUSPRO_NAMES_CAT_LIVE_${playlistUniqueId}", Context.MODE_PRIVATE)
            val customNamesMap = namePrefs.all

            val favoriteSet = getFavoriteCategories()

            val countsPrefs = getSharedPreferences("TVPLUSPRO_COUNTS_${playlistUniqueId}", Context.MODE_PRIVATE)
            
            var allCount = countsPrefs.getInt("ALL_LIVE_ID", 0)
            var isMissingAllCount = (allCount == 0)
            
            // Count all live channels in the database when no count is cached yet
            if (isMissingAllCount && playlistUniqueId != "demo_playlist_12345") {
                // When no total is stored, it comes from a COUNT query over the visible live rows
                // of this playlist and is stored for next time. A database failure leaves the
                // total at 0. The demo playlist skips the database.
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
            
            // The demo playlist's single category always counts one channel.
            if (playlistUniqueId == "demo_playlist_12345") {
                categoryChannelCountsCache["demo_cat_live"] = 1
            }

            // A saved name under CAT_<id> replaces the server name. The id stays the same, so
            // favourites, locks and order still match.
            val activeCategories = serverCategories.filter { !hiddenSet.contains(it.category_id) }.map { cat -> 
                val customName = customNamesMap["CAT_${cat.category_id}"] as? String
                if (customName != null) cat.copy(category_name = customName) else cat 
            }.toMutableList()

            // Favourite categories get exactly one star prefix, because any existing one is
            // stripped before it is added; regular categories lose any star. The star is part of
            // the display name, and the code elsewhere strips "⭐ " to get the plain name.
            val favCats = activeCategories.filter { favoriteSet.contains(it.category_id) }.map { it.copy(category_name = "⭐ " + it.category_name.replace("⭐ ", "")) }.toMutableList()
            val regularCats = activeCategories.filter { !favoriteSet.contains(it.category_id) }.map { it.copy(category_name = it.category_name.replace("⭐ ", "")) }.toMutableList()

            val settingsPrefs = getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
            val orderPref = settingsPrefs.getString("GLOBAL_CATEGORY_ORDER", "added")

            val finalFav: List<LiveCategory>
            val finalReg: List<LiveCategory>
            // "a_z" and "z_a" sort by display name, within favourites and within regular
            // categories separately. Any other value, including the default "added", applies the
            // saved manual order. Favourites stay ahead of regular categories in every case.
            when (orderPref) {
                "a_z" -> {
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

            // The display list is always All, Favourites and the add-group entry, then custom
            // groups, favourites and regular categories, in that order. toggleFavoriteCategory and
            // the move functions rely on this layout.
            val userDisplayList = mutableListOf(
                LiveCategory("ALL_LIVE_ID", getString(R.string.all), 0),
                LiveCategory("FAV_LIVE_ID", getString(R.string.favorite), 0),
                LiveCategory("ADD_GROUP_ID", getString(R.string.add_group), 0)
            )
            userDisplayList.addAll(customGroups)
            userDisplayList.addAll(finalFav)
            userDisplayList.addAll(finalReg)

            var originalIndex = 1

            // orderIndex is 0 for the three fixed entries and counts up from 1 for the rest,
            // custom groups included. Example: [All, Favourites, Add group, CUSTOM_x, A, B] gets
            // 0, 0, 0, 1, 2, 3.
            val processedList = userDisplayList.map { cat ->
                val indexToSave = if (!listOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID").contains(cat.category_id)) originalIndex++ else 0

                // Counts come from the demo rule, the database total, the favourite list, each
                // custom group's stored list, or the per-category store. The star is stripped from
                // the id before it is used as a key.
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
                                    val cleanCatId = cat.category_id.replace("⭐ ", "")
                                    val savedCount = countsPrefs.getInt("COUNT_$cleanCatId", 0)
                                    // A stored 0 counts as missing, so a category with no visible
                                    // channels is counted in the database again on every pass. A
                                    // fresh count is stored under COUNT_<id>; a database error
                                    // gives 0 and stores nothing.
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

                categoryChannelCountsCache[cat.category_id] = realCount

                cat.copy(orderIndex = indexToSave, channelCount = realCount)
            }.toMutableList()

            withContext(Dispatchers.Main) {
                applyFinalizedCategories(this@LiveActivity, processedList)
            }
        }
    }


    /**
     * Stores the ids of every non-fixed entry in display order, custom groups included, under
     * ORDER_CATEGORIES_LIVE. applyCategoryCustomOrder reads it back for favourite and regular
     * categories and skips ids it does not find.
     */
    private fun saveCategoryCustomOrder(categories: List<LiveCategory>) {
        val catIds = categories.filter { it.category_id != "ALL_LIVE_ID" && it.category_id != "FAV_LIVE_ID" && it.category_id != "ADD_GROUP_ID" }.map { it.category_id }
        val prefs = getSharedPreferences("TVPLUSPRO_ORDERS_${playlistUniqueId}", Context.MODE_PRIVATE)
        prefs.edit().putString("ORDER_CATEGORIES_LIVE", Gson().toJson(catIds)).apply()
    }

    /**
     * Channel order is stored as URLs, the key that applyChannelCustomOrder matches on.
     */
    fun saveChannelCustomOrder(catId: String, channels: MutableList<LiveChannel>) {
        val prefs = getSharedPreferences("TVPLUSPRO_ORDERS_${playlistUniqueId}", Context.MODE_PRIVATE)
        prefs.edit().putString("${KEY_CHANNEL_ORDER_PREFIX}$catId", Gson().toJson(channels.map { it.url })).apply()
    }

    /**
     * Stores whole channel objects as JSON, so the group keeps its own copy of names and URLs.
     * getCustomGroupChannels reads the same key.
     */
    fun saveCustomGroupChannels(groupId: String, channels: List<LiveChannel>) {
        val prefs = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_CHANNELS_${playlistUniqueId}", Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_CHANNELS_PREFIX + groupId, Gson().toJson(channels)).apply()
    }

    /**
     * The list is stored whole and replaces any earlier one.
     */
    private fun saveLockedCategories(catIds: List<String>) {
        val prefs = getSharedPreferences("TVPLUSPRO_SETTINGS_${playlistUniqueId}", Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_LOCKED_CATEGORIES, Gson().toJson(catIds)).apply()
    }

    /**
     * The group list is stored whole and replaces any earlier one.
     */
    private fun saveCustomGroups(groups: List<LiveCategory>) {
        val prefs = getSharedPreferences("TVPLUSPRO_CUSTOM_GROUPS_LIVE_${playlistUniqueId}", Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_CUSTOM_GROUPS, Gson().toJson(groups)).apply()
    }

    /**
     * Writes every cached count in one apply. ALL_LIVE_ID and FAV_LIVE_ID are stored under their
     * own names, and every other id as COUNT_<id>, the prefix that loadCachedCategoryCounts and
     * processCategories read.
     */
    fun saveCachedCategoryCounts() {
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

    /**
     * When no channel list is cached in RAM, all live streams are fetched with an empty category
     * id and searched by searchFromStreams. Otherwise performSearchFilter filters the cached list.
     */
    internal fun searchAllChannelsGlobally(query: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            if (globalChannelsRamCache == null) {
                val sharedPrefs = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
                val playlistUrl = sharedPrefs.getString("SAVED_PLAYLIST_URL", "") ?: return@launch
                M3UParser.fetchStreamsForCategory(this@LiveActivity, playlistUrl, "", "get_live_streams") { allChannels ->
                    lifecycleScope.launch(Dispatchers.IO) {
                        searchFromStreams(allChannels, query)
                    }
                }
                return@launch
            }
            performSearchFilter(query)
        }
    }

    /**
     * The three preview buttons are made focusable for use with a remote. Search moves focus to
     * the search field, favourite toggles the previewed channel, and catch-up opens the guide
     * dialog. The last two do nothing before a channel has been previewed.
     */
    internal fun setupBottomButtons() {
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

    /**
     * Back goes through the back dispatcher, so it takes the same path as the hardware back key.
     */
    internal fun setupExtraControls() {
        btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        btnSideSearch.setOnClickListener { etSearch.requestFocus() }

        // The big play button previews the first displayed channel; with an empty list it does
        // nothing.
        btnBigPlay.setOnClickListener {
            if (currentDisplayedChannels.isNotEmpty()) {
                playChannelInPreview(currentDisplayedChannels[0])
            }
        }
    }

    /**
     * REORDER_TO_FRONT brings a running instance of the target activity forward instead of
     * stacking a new one. Clicking the Live entry does nothing.
     */
    internal fun setupNavigationClicks() {
        navHome.setOnClickListener {
            val intent = Intent(this@LiveActivity, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }

        navLive.setOnClickListener {}

        navMovies.setOnClickListener {
            val intent = Intent(this@LiveActivity, MoviesActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }

        navSeries.setOnClickListener { startActivity(Intent(this@LiveActivity, SeriesActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) }
    }

    /**
     * Shows a category's options sheet at the bottom of the screen, built from the kind of
     * category. Locked, favourite and custom status are read from storage when the sheet opens,
     * and each option's lambda captures them.
     */
    private fun showCategoryBottomDialog(category: LiveCategory) {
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

        val cleanName = category.category_name.replace("⭐ ", "")
        tvTitle.text = cleanName

        val favCategories = getFavoriteCategories()
        val isFav = favCategories.contains(category.category_id)
        val lockedCategories = getLockedCategories()
        val isLocked = lockedCategories.contains(category.category_id)
        val isManual = category.category_id.startsWith("CUSTOM_")

        val actions = mutableListOf<DialogOption>()

        // Every category gets play. Favourites and custom groups add channel management, and
        // Favourites adds remove-all. Server categories add favourite, move up and move down.
        // Everything except All and Favourites adds rename, lock and delete. Example: a server
        // category gets seven options, a custom group five, Favourites three and All one.
        actions.add(DialogOption(R.drawable.a_ic_play, getString(R.string.category_option_play)) { playCategoryAction(dialog, isLocked, this@LiveActivity, category) })

        if (isManual || category.category_id == "FAV_LIVE_ID") {
            actions.add(DialogOption(R.drawable.a_ic_search, getString(R.string.manage_channels)) { openManageGroup(dialog, this@LiveActivity, category) })
        }

        if (category.category_id == "FAV_LIVE_ID") {
            actions.add(DialogOption(R.drawable.a_ic_hide, getString(R.string.remove_all), {
                dialog.dismiss()
                AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(getString(R.string.remove_all)).setMessage(getString(R.string.remove_from_favorite))
                    .setPositiveButton(getString(R.string.btn_delete)) { _, _ ->
                        getSharedPreferences("TVPLUSPRO_FAV_CHANNELS_${playlistUniqueId}", MODE_PRIVATE).edit().putString("FAV_LIVE", "[]").apply()
                        runOnUiThread {
                            updateFavoritesCache()
                            // The Favourites count and the channels' stars follow at once, as a
                            // single toggle's do.
                            categoryChannelCountsCache["FAV_LIVE_ID"] = cachedFavoritesSet.size; saveCachedCategoryCounts()
                            gridChannels.adapter?.run { notifyItemRangeChanged(0, itemCount, "UPDATE_FAVORITE") }
                            // If favorites are on screen, the grid is emptied and the view falls
                            // back to the ALL_LIVE_ID category, which becomes the selected row.
                            if (currentCategoryId == "FAV_LIVE_ID") { currentDisplayedChannels.clear(); updateChannelGrid(currentDisplayedChannels); isViewingFavorites = false; currentCategoryId = "ALL_LIVE_ID"; categoryAdapter.selectedPosition = categoriesList.indexOfFirst { it.category_id == "ALL_LIVE_ID" }; fetchChannelsForCategoryAPI("ALL_LIVE_ID") }
                            val favIdx = categoriesList.indexOfFirst { it.category_id == "FAV_LIVE_ID" }
                            if (favIdx != -1) { categoriesList[favIdx] = categoriesList[favIdx].copy(channelCount = cachedFavoritesSet.size); categoryAdapter.updateData(categoriesList.toList()) }
                            Toast.makeText(this@LiveActivity, getString(R.string.all_channels_removed), Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton(getString(R.string.btn_cancel_dialog), null).show()
            }))
        }

        if (category.category_id != "ALL_LIVE_ID" && category.category_id != "FAV_LIVE_ID" && category.category_id != "ADD_GROUP_ID" && !isManual) {
            actions.add(DialogOption(R.drawable.a_ic_star,
                getString(if (isFav) R.string.btn_remove_favorite else R.string.btn_add_favorite)) {
                toggleFavoriteCategory(dialog, category, favCategories.toMutableList(), this@LiveActivity)
            })
            actions.add(DialogOption(R.drawable.a_ic_arrow_up, getString(R.string.category_option_move_up)) { moveCategoryUp(dialog, this@LiveActivity, category) })
            actions.add(DialogOption(R.drawable.a_ic_arrow_down, getString(R.string.category_option_move_down)) { moveCategoryDown(dialog, this@LiveActivity, category) })
        }

        if (category.category_id != "ALL_LIVE_ID" && category.category_id != "FAV_LIVE_ID") {
            actions.add(DialogOption(R.drawable.a_ic_edit, getString(R.string.category_option_rename)) { renameCategory(dialog, this@LiveActivity, category, isManual) })
            actions.add(DialogOption(R.drawable.a_ic_lock, getString(if (isLocked) R.string.btn_unlock_category else R.string.btn_lock_category)) {
                toggleCategoryLock(dialog, this@LiveActivity, isLocked, lockedCategories, category)
            })
            actions.add(DialogOption(R.drawable.a_ic_hide, getString(R.string.category_option_delete)) { deleteCategory(dialog, category, this@LiveActivity, isManual) })
        }

        recyclerOptions.setHasFixedSize(false)
        // More than four options use a six-column grid; four or fewer use one column per option.
        // Example: seven options use 6 columns, and All's single option uses 1.
        val spanCount = if (actions.size > 4) 6 else actions.size
        recyclerOptions.layoutManager = GridLayoutManager(this@LiveActivity, spanCount)
        recyclerOptions.adapter = CompactDialogOptionsAdapter(this@LiveActivity, actions)

        // On close, focus returns to the selected category.
        dialog.setOnDismissListener { activeDialog = null; listCategories.post { focusSelectedCategory() } }
        dialog.show()
    }

    /**
     * The favourite toggle runs on the IO dispatcher.
     */
    private fun addPreviewToFavorites(channel: LiveChannel) {
        lifecycleScope.launch(Dispatchers.IO) { toggleFavorite(channel) }
    }

    /**
     * Opening a locked category asks for the PIN first. Both branches then set the favourites flag
     * and the current id and load the channels without autoplay.
     */
    private fun playCategoryAction(dialog: Dialog, isLocked: Boolean, activity: LiveActivity, category: LiveCategory) {
        dialog.dismiss()
        if (isLocked) {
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

    /**
     * Opens the group manager with the group's id and display name. Favourites is managed the same
     * way, under FAV_LIVE_ID.
     */
    private fun openManageGroup(dialog: Dialog, activity: LiveActivity, category: LiveCategory) {
        dialog.dismiss()
        val intent = Intent(activity, ManageGroupActivity::class.java)
        intent.putExtra("GROUP_ID", category.category_id)
        intent.putExtra("GROUP_NAME", category.category_name)
        activity.startActivity(intent)
    }

    /**
     * Flips the category's favourite state in storage and moves its row in place instead of
     * rebuilding the list. favCategories is the list that was read when the sheet opened.
     */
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
            val updatedItem = itemToMove.copy(category_name = if (!wasFav) "⭐ $cleanName" else cleanName)
            activity.categoriesList.removeAt(currentIndex)

            // The moved item goes after the fixed and custom entries and behind the starred ones already there
            val systemBottomIndex = activity.categoriesList.indexOfLast { it.category_id in arrayOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID") || it.category_id.startsWith("CUSTOM_") }
            val activeFavReorderCount = activity.categoriesList.drop(systemBottomIndex + 1).count { it.category_name.startsWith("⭐ ") }
            // Example: starring C in [All, Favourites, Add group, CUSTOM_1, ⭐X, A, B, C] removes
            // it from index 7. The last fixed or custom row is at 3 and one starred row follows
            // it, so ⭐C is inserted at 5. Un-starring works the same way and puts the row at the
            // top of the regular categories.
            val targetInsertIndex = systemBottomIndex + 1 + activeFavReorderCount
            activity.categoriesList.add(targetInsertIndex, updatedItem)

            // The selected row index is corrected for the removal and the insertion. Example: with
            // A selected at 5 in the case above, removing index 7 and inserting at 5 pushes A to
            // 6.
            if (activity.categoryAdapter.selectedPosition == currentIndex) {
                activity.categoryAdapter.selectedPosition = targetInsertIndex
            } else if (currentIndex < activity.categoryAdapter.selectedPosition && targetInsertIndex >= activity.categoryAdapter.selectedPosition) {
                activity.categoryAdapter.selectedPosition = activity.categoryAdapter.selectedPosition - 1
            } else if (currentIndex > activity.categoryAdapter.selectedPosition && targetInsertIndex <= activity.categoryAdapter.selectedPosition) {
                activity.categoryAdapter.selectedPosition = activity.categoryAdapter.selectedPosition + 1
            }

            // orderIndex is renumbered from 1 over server categories only. The new order is then
            // shown and saved, so processCategories rebuilds the same order next time.
            var sortOrder = 1
            for (i in activity.categoriesList.indices) {
                val item = activity.categoriesList[i]
                if (item.category_id !in arrayOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID") && !item.category_id.startsWith("CUSTOM_")) {
                    activity.categoriesList[i] = item.copy(orderIndex = sortOrder)
                    sortOrder++
                }
            }
            activity.categoryAdapter.updateData(activity.categoriesList.toList())
            activity.saveCategoryCustomOrder(activity.categoriesList)
        }
    }

    /**
     * Swaps the category with the one above it. A category directly below the last fixed or custom
     * row cannot move up, so server categories never enter that block. indexOf matches by
     * equality, so a category changed since the sheet opened is not found and nothing moves.
     */
    private fun moveCategoryUp(dialog: Dialog, activity: LiveActivity, category: LiveCategory) {
        dialog.dismiss()
        val currentIndex = activity.categoriesList.indexOf(category)
        val systemBottomIndex = activity.categoriesList.indexOfLast { it.category_id in arrayOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID") || it.category_id.startsWith("CUSTOM_") }
        if (currentIndex > systemBottomIndex + 1) {
            Collections.swap(activity.categoriesList, currentIndex, currentIndex - 1)
            var sortOrder = 1
            for (i in activity.categoriesList.indices) {
                val item = activity.categoriesList[i]
                if (item.category_id !in arrayOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID") && !item.category_id.startsWith("CUSTOM_")) {
                    activity.categoriesList[i] = item.copy(orderIndex = sortOrder)
                    sortOrder++
                }
            }
            activity.categoryAdapter.updateData(activity.categoriesList.toList())
            activity.saveCategoryCustomOrder(activity.categoriesList)
        }
    }

    /**
     * Mirror of moveCategoryUp: the last category cannot move down, and a category inside the
     * fixed block never moves.
     */
    private fun moveCategoryDown(dialog: Dialog, activity: LiveActivity, category: LiveCategory) {
        dialog.dismiss(); val idx = categoriesList.indexOf(category)
        val lastFixedIndex = categoriesList.indexOfLast { it.category_id in listOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID") || it.category_id.startsWith("CUSTOM_") }
        if (idx > lastFixedIndex && idx < categoriesList.size - 1) {
            Collections.swap(categoriesList, idx, idx + 1)
            var counter = 1; for (i in categoriesList.indices) { val cid = categoriesList[i].category_id; if (cid !in listOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID") && !cid.startsWith("CUSTOM_")) { categoriesList[i] = categoriesList[i].copy(orderIndex = counter); counter++ } }
            categoryAdapter.updateData(categoriesList.toList()); saveCategoryCustomOrder(categoriesList)
        }
    }

    /**
     * The new name is trimmed and ignored if empty. Custom groups are renamed in their stored
     * list, and server categories through CAT_<id> in the names file that processCategories reads.
     * The row keeps its star prefix and, as in moveCategoryUp, is found by equality with the value
     * the sheet was opened for.
     */
    private fun renameCategory(dialog: Dialog, activity: LiveActivity, category: LiveCategory, isCustomGroup: Boolean) {
        dialog.dismiss(); val editText = EditText(this); val cleanTitle = category.category_name.replace("⭐ ", ""); editText.setText(cleanTitle)
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(getString(R.string.dialog_rename_category)).setView(editText)
            .setPositiveButton(getString(R.string.btn_save)) { _, _ ->
                val newName = editText.text.toString().trim()
                if (newName.isNotEmpty()) {
                    if (isCustomGroup) {
                        val groupsList = getCustomGroups().toMutableList(); val idx = groupsList.indexOfFirst { it.category_id == category.category_id }
                        if (idx != -1) { groupsList[idx] = groupsList[idx].copy(category_name = newName); saveCustomGroups(groupsList) }
                    } else {
                        getSharedPreferences("TVPLUSPRO_NAMES_CAT_LIVE_${playlistUniqueId}", MODE_PRIVATE).edit().putString("CAT_${category.category_id}", newName).apply()
                    }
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
    }

    /**
     * Both locking and unlocking need the PIN. The list is saved only once onSuccess runs, and
     * then the cache and the category's row are refreshed.
     */
    private fun toggleCategoryLock(dialog: Dialog, activity: LiveActivity, isLocked: Boolean, lockedList: List<String>, category: LiveCategory) {
        dialog.dismiss()
        // A mutable copy is taken; the lock option edits this copy and saves it whole.
        val lockedCategories = lockedList.toMutableList()
        checkOrSetPin {
            if (isLocked) {
                lockedCategories.remove(category.category_id)
                Toast.makeText(this@LiveActivity, getString(R.string.toast_category_unlocked), Toast.LENGTH_SHORT).show()
            } else {
                lockedCategories.add(category.category_id)
                Toast.makeText(this@LiveActivity, getString(R.string.toast_category_locked), Toast.LENGTH_SHORT).show()
            }
            saveLockedCategories(lockedCategories)
            updateLockedCategoriesCache()
            val index = categoriesList.indexOfFirst { it.category_id == category.category_id }
            if (index != -1) categoryAdapter.notifyItemChanged(index)
        }
    }

    // Custom groups are deleted; regular categories are hidden
    private fun deleteCategory(dialog: Dialog, category: LiveCategory, activity: LiveActivity, isCustomGroup: Boolean) {
        // The confirmation names the category without its star. Custom groups are deleted together
        // with their channel list; server categories are hidden by adding their id to
        // HIDDEN_CATEGORIES_LIVE, once. Only hiding renumbers and saves the manual order. The
        // selection is kept inside the shorter list, and the category's count is dropped from the
        // cache.
        dialog.dismiss(); val catNombreSinEstrella = category.category_name.replace("⭐ ", "")
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(getString(R.string.dialog_delete_category_title)).setMessage(getString(R.string.dialog_delete_category_message, catNombreSinEstrella))
            .setPositiveButton(getString(R.string.btn_delete)) { _, _ ->
                if (isCustomGroup) {
                    deleteCustomGroup(category.category_id)
                } else {
                    val hList = getHiddenCategories().toMutableList(); if (!hList.contains(category.category_id)) { hList.add(category.category_id); getSharedPreferences("TVPLUSPRO_SETTINGS_${playlistUniqueId}", MODE_PRIVATE).edit().putString("HIDDEN_CATEGORIES_LIVE", Gson().toJson(hList)).apply() }
                }
                val idx = categoriesList.indexOfFirst { it.category_id == category.category_id }
                if (idx != -1) {
                    categoriesList.removeAt(idx)
                    if (!isCustomGroup) {
                        var counter = 1; for (i in categoriesList.indices) { val cid = categoriesList[i].category_id; if (!cid.startsWith("CUSTOM_") && cid !in listOf("ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID")) { categoriesList[i] = categoriesList[i].copy(orderIndex = counter); counter++ } }
                        saveCategoryCustomOrder(categoriesList)
                    }
                    // Example: with ten rows and the last one selected, deleting row 9 leaves nine
                    // rows and moves the selection to 8. Deleting a selected row elsewhere keeps
                    // its index, which now points at the next row.
                    if (categoryAdapter.selectedPosition >= categoriesList.size) categoryAdapter.selectedPosition = maxOf(0, categoriesList.size - 1)
                    else if (categoryAdapter.selectedPosition == idx) categoryAdapter.selectedPosition = maxOf(0, minOf(idx, categoriesList.size - 1))
                    categoryAdapter.updateData(categoriesList.toList())
                    categoryChannelCountsCache.remove(category.category_id); saveCachedCategoryCounts()
                    // After the list is laid out again, focus goes to the selected row. If the
                    // deleted category was the one on screen, the selected row's category is
                    // loaded in its place.
                    listCategories.post {
                        val nextFocusIdx = categoryAdapter.selectedPosition
                        val targetView = listCategories.layoutManager?.findViewByPosition(nextFocusIdx)
                        targetView?.requestFocus()
                        if (currentCategoryId == category.category_id && categoriesList.isNotEmpty()) {
                            currentCategoryId = categoriesList[nextFocusIdx].category_id
                            isViewingFavorites = currentCategoryId == "FAV_LIVE_ID"
                            fetchChannelsForCategoryAPI(currentCategoryId, autoPlayFirst = false)
                        }
                    }
                    Toast.makeText(this, getString(R.string.toast_category_deleted), Toast.LENGTH_SHORT).show()
                }
            }.setNegativeButton(getString(R.string.btn_cancel_dialog), null).show()
    }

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
                val request = chain.request().newBuilder()
                    .header("User-Agent", "TVPlusPro") // Custom identifier
                    .build()
                return chain.proceed(request)
            }
        }).build()
    }


    /**
     * Shows a channel's options sheet. Play previews the channel, or opens it full screen when it
     * is already in the preview. Inside a custom group the second option removes the channel from
     * the group; elsewhere it toggles the favourite. Move options appear only when the search
     * field is empty, hide only outside custom groups and Favourites, and rename always.
     */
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
            if (currentPreviewChannel?.stream_id == channel.stream_id) playChannelFullscreen(channel) else playChannelInPreview(channel)
        }))
        if (currentCategoryId.startsWith("CUSTOM_")) {
            optionsList.add(DialogOption(R.drawable.a_ic_hide, getString(R.string.remove_from_group), {
                dialog.dismiss(); val cleanName = channel.name.replace("⭐ ", "")
                AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(getString(R.string.remove_from_group)).setMessage(cleanName)
                    .setPositiveButton(getString(R.string.btn_delete)) { _, _ ->
                        val customChannels = getCustomGroupChannels(currentCategoryId); customChannels.removeAll { it.stream_id == channel.stream_id }; saveCustomGroupChannels(currentCategoryId, customChannels)
                        // The group's stored list, its cached count, the grid and the category
                        // row's count are all updated, and orderIndex is renumbered from 1 for the
                        // remaining rows.
                        categoryChannelCountsCache[currentCategoryId] = customChannels.size; saveCachedCategoryCounts()
                        val dispIdx = currentDisplayedChannels.indexOfFirst { it.stream_id == channel.stream_id }
                        if (dispIdx != -1) {
                            currentDisplayedChannels.removeAt(dispIdx)
                            for (i in currentDisplayedChannels.indices) { currentDisplayedChannels[i] = currentDisplayedChannels[i].copy(orderIndex = i + 1) }
                            updateChannelGrid(currentDisplayedChannels)
                        }
                        if (::categoryAdapter.isInitialized) { for (i in categoriesList.indices) { if (categoriesList[i].category_id == currentCategoryId) { categoriesList[i] = categoriesList[i].copy(channelCount = customChannels.size); categoryAdapter.updateData(categoriesList.toList()); break } } }
                        Toast.makeText(this, getString(R.string.toast_channel_removed_group), Toast.LENGTH_SHORT).show()
                    }.setNegativeButton(getString(R.string.btn_cancel_dialog), null).show()
            }))
        } else {
            val isFav = isFavoriteChannelCached(channel.stream_id)
            optionsList.add(DialogOption(R.drawable.a_ic_star, if (isFav) getString(R.string.btn_remove_favorite) else getString(R.string.btn_add_favorite), {
                dialog.dismiss()
                // The store is written on the IO dispatcher; FavoriteUiUpdate switches back to Main.
                lifecycleScope.launch(Dispatchers.IO) { FavoriteStorageUpdate(this@LiveActivity, channel)() }
            }))
        }
        // Moving saves the current category's order from currentDisplayedChannels, so it is
        // offered only when that list is not a search result.
        if (etSearch.text.toString().trim().isEmpty()) {
            optionsList.add(DialogOption(R.drawable.a_ic_arrow_up, getString(R.string.item_option_move_up), { moveChannelUp(dialog, channel) }))
            optionsList.add(DialogOption(R.drawable.a_ic_arrow_down, getString(R.string.item_option_move_down), { moveChannelDown(dialog, channel) }))
        }
        optionsList.add(DialogOption(R.drawable.a_ic_edit, getString(R.string.item_option_rename), { renameChannelDialog(dialog, channel) }))
        if (!currentCategoryId.startsWith("CUSTOM_") && currentCategoryId != "FAV_LIVE_ID") {
            optionsList.add(DialogOption(R.drawable.a_ic_hide, getString(R.string.item_option_hide), { hideChannelDialog(dialog, channel) }))
        }
        recyclerOptions.setHasFixedSize(false)
        // Same column rule as the category sheet: six options use 6 columns, four use 4.
        recyclerOptions.layoutManager = androidx.recyclerview.widget.GridLayoutManager(this, if (optionsList.size > 4) 6 else optionsList.size)
        recyclerOptions.adapter = CompactDialogOptionsAdapter(this, optionsList)
        // Closing the sheet returns focus to the remembered channel row.
        dialog.setOnDismissListener { gridChannels.post { restoreChannelFocus() } }
        dialog.show()
    }

    /**
     * Focuses lastSelectedChannelIndex, or row 0 when the index is negative or past the end. A row
     * that is not laid out is scrolled to and focused on the next frame, with no further fallback.
     */
    private fun restoreChannelFocus() {
        var targetIdx = 0
        if (lastSelectedChannelIndex < (gridChannels.adapter?.itemCount ?: 0)) targetIdx = lastSelectedChannelIndex
        if (targetIdx < 0) targetIdx = 0
        val targetView = gridChannels.layoutManager?.findViewByPosition(targetIdx)
        if (targetView != null) targetView.requestFocus()
        else { gridChannels.scrollToPosition(targetIdx); gridChannels.post { gridChannels.layoutManager?.findViewByPosition(targetIdx)?.requestFocus() } }
    }


    /**
     * The guide dialog needs the saved playlist URL as its source; without one, a toast is shown
     * instead.
     */
    private fun showEpgDialog(channel: LiveChannel) {
        val epgSource = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", MODE_PRIVATE).getString("SAVED_PLAYLIST_URL", "") ?: ""
        if (epgSource.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_no_channels), Toast.LENGTH_SHORT).show()
            return
        }
        EpgGuideDialog(this, channel, epgSource).show()
    }

    /**
     * Stops playback and clears both name texts, both programme texts and the guide list, before
     * onPause releases the engine.
     */
    private fun stopPreview() {
        previewEngine?.stop()
        previewLoading.visibility = View.GONE
        tvEpgChannelName.text = ""
        tvEpgProgramInfo.text = ""
        tvPreviewChannelName.text = ""
        tvPreviewProgramInfo.text = ""
        currentEpgList.clear()
    }


    /**
     * The first call builds the adapter and layout. Later calls replace the data and, if the list
     * had focus, refocus the same row position on the next frame when that row still exists.
     * Example: focus on row 12 followed by a new list of 10 rows leaves focus wherever the
     * framework puts it.
     */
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
                val focusedView = listCategories.findFocus()
                oldFocusPosition = if (focusedView != null) listCategories.getChildAdapterPosition(focusedView) else -1
            }

            categoryAdapter.updateData(categories)

            // Give focus back to the row that held it before the data changed
            if (hasFocus && oldFocusPosition != -1) {
                if (oldFocusPosition < categories.size) {
                    listCategories.post { onCategoryRefresh(oldFocusPosition) }
                }
            }
        }
    }

    /**
     * Shows channels in the grid. The focus states are read before the data changes and passed to
     * FocusManager.guardGridFocus, whose callback ends the first-load phase.
     */
    internal fun updateChannelGrid(channels: List<LiveChannel>) {
        val listCategoriesHasFocus = listCategories.hasFocus()
        val searchHasFocus = etSearch.hasFocus()
        val epgSource = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", MODE_PRIVATE).getString("SAVED_PLAYLIST_URL", "") ?: ""

        // orderIndex is written on the passed objects themselves, so every list sharing them sees
        // 1-based positions: the third row gets 3.
        channels.forEachIndexed { index, channel ->
            channel.orderIndex = index + 1
        }

        if (!::channelAdapter.isInitialized) {
            val onChannelClick: (LiveChannel) -> Unit = { channel -> onChannelItemClick(channel) }
            // The saved playlist URL reaches the adapter only when the adapter is created; later
            // changes to it do not reach the adapter through this method.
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
            if (::categoryAdapter.isInitialized) categoryAdapter.selectedPosition else 0,
            isFirstAppLoad,
            etSearch,
            listCategoriesHasFocus,
            searchHasFocus
        ) { onChannelFirstLoad() }
    }

    /**
     * Swaps the channel with the one above it, renumbers, refreshes the grid and saves the order
     * to the store that matches the current category. The first row cannot move up. Focus is set
     * directly only when the channel reaches row 0.
     */
    private fun moveChannelUp(dialog: Dialog, channel: LiveChannel) {
        dialog.dismiss()
        val currentList = currentDisplayedChannels

        val currentIndex = currentList.indexOfFirst { it.stream_id == channel.stream_id }
        if (currentIndex > 0) {
            Collections.swap(currentList, currentIndex, currentIndex - 1)

            for (i in currentList.indices) {
                currentList[i] = currentList[i].copy(orderIndex = i + 1)
            }

            updateChannelGrid(currentList)
            if (currentIndex - 1 == 0) gridChannels.post { focusChannelAt(0) }

            // Favorites are saved as a JSON list per playlist, with the URL order that getFavorites
            // applies. CUSTOM_ groups and regular categories each have their own order store.
            if (currentCategoryId == "FAV_LIVE_ID") {
                val prefs = getSharedPreferences("TVPLUSPRO_FAV_CHANNELS_$playlistUniqueId", MODE_PRIVATE)
                prefs.edit().putString("FAV_LIVE", Gson().toJson(currentDisplayedChannels)).apply()
                saveChannelCustomOrder(currentCategoryId, currentDisplayedChannels)
            } else {
                if (currentCategoryId.startsWith("CUSTOM_")) {
                    saveCustomGroupChannels(currentCategoryId, currentDisplayedChannels)
                } else {
                    saveChannelCustomOrder(currentCategoryId, currentDisplayedChannels)
                }
            }
        }
    }

    /**
     * Mirror of moveChannelUp: the last row cannot move down, and focus follows the channel to its
     * new row.
     */
    private fun moveChannelDown(dialog: Dialog, channel: LiveChannel) {
        dialog.dismiss()
        val currentList = currentDisplayedChannels

        val currentIndex = currentList.indexOfFirst { it.stream_id == channel.stream_id }
        if (currentIndex >= 0 && currentIndex < currentList.size - 1) {
            Collections.swap(currentList, currentIndex, currentIndex + 1)

            for (i in currentList.indices) {
                currentList[i] = currentList[i].copy(orderIndex = i + 1)
            }

            updateChannelGrid(currentList)
            gridChannels.post { focusChannelAt(currentIndex + 1) }

            // Favourites store both the channel list and a URL order, because getFavorites applies
            // the order on top of the list.
            if (currentCategoryId == "FAV_LIVE_ID") {
                val prefs = getSharedPreferences("TVPLUSPRO_FAV_CHANNELS_$playlistUniqueId", MODE_PRIVATE)
                prefs.edit().putString("FAV_LIVE", Gson().toJson(currentDisplayedChannels)).apply()
                saveChannelCustomOrder(currentCategoryId, currentDisplayedChannels)
            } else {
                if (currentCategoryId.startsWith("CUSTOM_")) {
                    saveCustomGroupChannels(currentCategoryId, currentDisplayedChannels)
                } else {
                    saveChannelCustomOrder(currentCategoryId, currentDisplayedChannels)
                }
            }
        }
    }

    /**
     * The field starts with the channel name without its star.
     */
    private fun renameChannelDialog(dialog: Dialog, channel: LiveChannel) {
        dialog.dismiss()
        val input = EditText(this).apply { setText(channel.name.replace("⭐ ", "")) }
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(getString(R.string.dialog_rename_channel))
            .setView(input)
            .setPositiveButton(getString(R.string.btn_save)) { _, _ ->
                confirmRenameChannel(input.text.toString().trim(), channel)
            }
            .setNegativeButton(getString(R.string.btn_cancel_dialog), null).show()
    }

    /**
     * The override is stored under NAME_<stream id>, which filterHiddenChannelsAndRename applies
     * the next time channels are loaded. An empty name does nothing.
     */
    private fun confirmRenameChannel(newName: String, channel: LiveChannel) {
        if (newName.isNotEmpty()) {
            getSharedPreferences("TVPLUSPRO_NAMES_$playlistUniqueId", MODE_PRIVATE).edit().putString("NAME_${channel.stream_id}", newName).apply()
            // A custom group or the favourites are read back from their own stored list, so the
            // channel is renamed there too.
            if (currentCategoryId.startsWith("CUSTOM_")) {
                val groupChannels = getCustomGroupChannels(currentCategoryId); groupChannels.find { it.stream_id == channel.stream_id }?.name = newName; saveCustomGroupChannels(currentCategoryId, groupChannels)
            } else if (currentCategoryId == "FAV_LIVE_ID") {
                val favs = getFavorites(); favs.find { it.stream_id == channel.stream_id }?.name = newName; PreferenceListStore.putList(favs, getSharedPreferences("TVPLUSPRO_FAV_CHANNELS_$playlistUniqueId", MODE_PRIVATE).edit(), "FAV_LIVE")
            }
            // The displayed copy keeps any star prefix the old name had, while the stored override
            // has none. The grid row and the category cache both get the renamed copy, and only
            // that row is redrawn.
            val prefix = if (channel.name.startsWith("⭐ ")) "⭐ " else ""

            val currentList = currentDisplayedChannels
            val index = currentList.indexOfFirst { it.stream_id == channel.stream_id }
            if (index != -1) {
                val updatedChannel = channel.copy(name = "$prefix$newName")
                currentList[index] = updatedChannel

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

    /**
     * Adds the stream id to HIDDEN_CHANNELS once; an id that is already hidden does nothing and
     * shows no toast. The row leaves the grid and the category cache, and the category count drops
     * by one but never below zero. The rows are renumbered, and the category row shows the new
     * count.
     */
    private fun confirmHideChannel(channel: LiveChannel) {
        val hiddenSet = getHiddenChannels().toMutableList()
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
                if (currentCount > 0) {
                    categoryChannelCountsCache[currentCategoryId] = currentCount - 1
                    saveCachedCategoryCounts()
                }

                for (i in currentList.indices) {
                    currentList[i] = currentList[i].copy(orderIndex = i + 1)
                }

                updateChannelGrid(currentList)
                // Focus goes to the channel before the hidden one, or the first; set in the post so
                // the grid's own focus restore, posted above, does not replace it.
                gridChannels.post { lastSelectedChannelIndex = maxOf(0, index - 1); restoreChannelFocus() }
                if (::categoryAdapter.isInitialized) {
                    val catIndex = categoriesList.indexOfFirst { it.category_id == currentCategoryId }
                    if (catIndex != -1) {
                        val oldCat = categoriesList[catIndex]
                        categoriesList[catIndex] = oldCat.copy(channelCount = categoryChannelCountsCache[currentCategoryId] ?: 0)
                        categoryAdapter.updateData(categoriesList.toList())
                    }
                }
            }
            Toast.makeText(this, getString(R.string.toast_channel_hidden), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The add-group entry opens the group list screen; every other category opens its options
     * sheet.
     */
    private fun onCategoryItemClick(category: LiveCategory) {
        if (category.category_id == "ADD_GROUP_ID") {
            startActivity(Intent(this, MyGroupsActivity::class.java))
        } else {
            showCategoryBottomDialog(category)
        }
    }

    private fun onCategoryRefresh(position: Int) {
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
     * D-pad centre and Enter on the navigation and preview buttons are turned into clicks here.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val isActionKey = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER
        if (isActionKey) {
            val focused = currentFocus
            if (focused == navHome || focused == navLive || focused == navMovies || focused == navSeries ||
                focused == btnCatchUp || focused == btnAddToFav || focused == btnSearchPreview
            ) {
                // The click fires on key down only, and both down and up are consumed, so one
                // press gives one click.
                if (event.action == KeyEvent.ACTION_DOWN && focused != null) {
                    focused.performClick()
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Any star is stripped from the id before loading, and both forms go to fetchChannelsTask on
     * the IO dispatcher. autoPlayFirst defaults to false.
     */
    fun fetchChannelsForCategoryAPI(categoryId: String, autoPlayFirst: Boolean = false) {
        val cleanCategoryId = categoryId.replace("⭐ ", "")
        val sharedPref = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", android.content.Context.MODE_PRIVATE)
        val baseUrl = sharedPref.getString("SAVED_PLAYLIST_URL", "") ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            fetchChannelsTask(this@LiveActivity, categoryId, cleanCategoryId, baseUrl, autoPlayFirst)
        }
    }

    /**
     * Reads this playlist's favourite channels and applies their saved URL order under
     * FAV_LIVE_ID. A missing key gives an empty list.
     */
    internal fun getFavorites(): MutableList<LiveChannel> {
        val prefs = getSharedPreferences("TVPLUSPRO_FAV_CHANNELS_$playlistUniqueId", MODE_PRIVATE)
        val json = prefs.getString("FAV_LIVE", "[]")
        val type = object : TypeToken<List<LiveChannel>>() {}.type
        val rawList: MutableList<LiveChannel> = Gson().fromJson(json, type) ?: ArrayList()
        return applyChannelCustomOrder("FAV_LIVE_ID", rawList)
    }

    fun getChannelCount(categoryId: String): Int = categoryChannelCountsCache[categoryId] ?: 0

    fun isFavoriteChannelCached(streamId: Int): Boolean = cachedFavoritesSet.contains(streamId)

    /**
     * With privacy mode on (the default), privacyUrlLookup resolves the URL on the IO dispatcher.
     * With it off, the callback gets the URL unchanged, at once, on the caller's thread.
     */
    fun getPrivacyUrl(originalUrl: String, callback: (String) -> Unit) {
        if (getSharedPreferences("TVPLUSPRO_SETTINGS", MODE_PRIVATE).getString("PRIVACY_MODE_ENABLED", "yes") == "yes") {
            lifecycleScope.launch(Dispatchers.IO) { privacyUrlLookup(originalUrl, callback) }
        } else callback(originalUrl)
    }

    /**
     * Reads the preferences on every call, unlike isCategoryLockedCached below.
     */
    fun isCategoryLocked(categoryId: String): Boolean = getLockedCategories().contains(categoryId)

    fun isCategoryLockedCached(categoryId: String): Boolean = cachedLockedCategoriesSet.contains(categoryId)

    /**
     * The demo playlist gets one fixed category. Other playlists read live_category rows from the
     * database on IO. Both paths end in processCategories.
     */
    fun loadCategoriesFromDatabase() {
        if (playlistUniqueId == "demo_playlist_12345") {
            val fallbackName = "Cha\u00eene de d\u00e9monstration"

            // getIdentifier gives 0 for a missing name, and getString then throws, so the fallback
            // name is used.
            val safeDemoName = try {
                getString(resources.getIdentifier("demo_live_category_1", "string", packageName))
            } catch (e: Exception) {
                fallbackName
            }

            val demoCategories = arrayListOf(LiveCategory("demo_cat_live", safeDemoName, 0))
            processCategories(demoCategories)
            return
        }

        lifecycleScope.launch(Dispatchers.IO) {
            val serverCategories = ArrayList<LiveCategory>()
            val dbHelper = DatabaseHelper(this@LiveActivity)

            dbHelper.getReadableDatabase(DatabaseHelper.DB_PASSWORD).use { db ->
                val cursor = db.query("channels", null, "type = ? AND playlist_id = ?", arrayOf("live_category", playlistUniqueId), null, null, null)

                cursor.use {
                    val nameIndex = it.getColumnIndexOrThrow("name")
                    val urlIndex = it.getColumnIndexOrThrow("url")

                    while (it.moveToNext()) {
                        val name = it.getString(nameIndex)
                        // Category rows keep the category id in the url column
                        val catId = it.getString(urlIndex)
                        serverCategories.add(LiveCategory(catId, name, 0))
                    }
                }
            }
            processCategories(serverCategories)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_activity_live)
        supportActionBar?.hide()

        val sharedPref = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", MODE_PRIVATE)
        // The playlist id is the saved id. Without one, it is the hash of the saved URL as decimal
        // text, which may start with a minus sign; with no URL either, it is "default". Every
        // preference file and query below depends on this value.
        playlistUniqueId = sharedPref.getString("SAVED_PLAYLIST_ID", "") ?: ""

        if (playlistUniqueId.isEmpty()) {
            val url = sharedPref.getString("SAVED_PLAYLIST_URL", "") ?: ""
            playlistUniqueId = if (url.isNotEmpty()) url.hashCode().toString() else "default"
        }

        // Locks are cached before any category is shown.
        updateLockedCategoriesCache()

        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        layoutCategories = findViewById(R.id.layout_categories)
        layoutChannels = findViewById(R.id.layout_channels)
        listCategories = findViewById(R.id.list_categories)
        gridChannels = findViewById(R.id.grid_channels)
        etSearch = findViewById(R.id.et_search)
        etSearch.hint = getString(R.string.hint_search_live)
        btnBack = findViewById(R.id.btn_back)
        btnSideSearch = findViewById(R.id.btn_side_search)
        btnBigPlay = findViewById(R.id.a_ic_play)

        tvEpgChannelName = findViewById(R.id.tv_epg_channel_name)
        tvEpgProgramInfo = findViewById(R.id.tv_epg_program_info)

        navHome = findViewById(R.id.nav_home)
        navLive = findViewById(R.id.nav_live)
        navMovies = findViewById(R.id.nav_movies)
        navSeries = findViewById(R.id.nav_series)

        previewContainer = findViewById(R.id.player_preview_container)
        videoSurfaceContainer = findViewById(R.id.video_surface_container)
        previewFocusBorder = findViewById(R.id.preview_focus_border)

        previewLoading = findViewById(R.id.pb_live_loading)
        previewError = findViewById(R.id.preview_error)
        imgDemoPreview = findViewById(R.id.img_demo_preview)

        tvPreviewChannelName = findViewById(R.id.tv_preview_channel_name)
        tvPreviewProgramInfo = findViewById(R.id.tv_preview_program_info)
        btnCatchUp = findViewById(R.id.btn_catchup)
        btnAddToFav = findViewById(R.id.btn_add_fav)

        btnSearchPreview = findViewById(R.id.btn_search_preview)

        epgContainer = findViewById(R.id.epg_container)

        // Search starts unfocused. Both lists can take focus themselves but let a child row take
        // it first.
        etSearch.clearFocus()
        listCategories.isFocusable = true
        gridChannels.isFocusable = true
        listCategories.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        gridChannels.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        // With item animators off, updateData changes show at once, without animation.
        listCategories.itemAnimator = null
        gridChannels.itemAnimator = null
        listCategories.setItemViewCacheSize(20)
        gridChannels.setItemViewCacheSize(20)

        // The arrow key that moves between the two panes is mirrored for right-to-left layouts
        val isRtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        val toChannelsKey = if (isRtl) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
        val toCategoriesKey = if (isRtl) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
        listCategories.setOnKeyListener { _, keyCode, event -> onKeyFocusChannels(toChannelsKey, keyCode, event) }
        gridChannels.setOnKeyListener { _, keyCode, event -> onKeyFocusCategories(toCategoriesKey, keyCode, event) }

        // Favorites and counts are loaded first, so setupAfterCreate on the main thread sees both
        // caches filled.
        lifecycleScope.launch(Dispatchers.IO) {
            updateFavoritesCache()
            loadCachedCategoryCounts()
            withContext(Dispatchers.Main) { setupAfterCreate(this@LiveActivity) }
        }

        previewContainer.isClickable = true
        previewContainer.isFocusable = true
        previewContainer.setOnClickListener { onPreviewClick(it) }
        previewContainer.setOnKeyListener { v, keyCode, event -> onPreviewKey(v, keyCode, event) }

        previewFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> onPreviewFocusChange(v, hasFocus) }
        previewContainer.onFocusChangeListener = previewFocusChangeListener

        // This callback closes a tracked dialog on back and otherwise finishes the activity.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    when {
                        activeDialog != null -> {
                            activeDialog?.dismiss()
                            activeDialog = null
                        }

                        else -> finish()
                    }
                }
            })
        // Added last, so it runs first: search, then focus steps, then the callback above.
        onBackPressedDispatcher.addCallback(this, LiveActivityBackCallback(this))

        etSearch.imeOptions = EditorInfo.IME_ACTION_SEARCH
        etSearch.inputType = android.text.InputType.TYPE_CLASS_TEXT

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                // Each change cancels the running search and starts runDelayedSearch with the
                // trimmed, lowercased text, so only the latest text is searched.
                val queryText = s.toString().trim().lowercase()

                searchJob?.cancel()

                searchJob = lifecycleScope.launch {
                    runDelayedSearch(queryText)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        etSearch.setOnEditorActionListener { v, actionId, event -> onSearchEditorAction(v, actionId, event) }

        // Initial focus goes to the Live navigation entry.
        navLive.requestFocus()
    }

    /**
     * Cancels every job and the pending runnable, releases the preview engine and detaches both
     * adapters from their lists.
     */
    override fun onDestroy() {
        super.onDestroy()
        activeDialog?.dismiss()
        activeDialog = null
        searchJob?.cancel()
        epgJob?.cancel()
        debouncePreviewJob?.cancel()
        previewRunnable?.let { lifecycleHandler.removeCallbacks(it) }
        previewRunnable = null

        previewEngine?.stop()
        previewEngine?.release()
        previewEngine = null

        if (::categoryAdapter.isInitialized) listCategories.adapter = null
        if (::channelAdapter.isInitialized) gridChannels.adapter = null
    }

    /**
     * When this instance receives a new intent, focus goes back to the Live entry.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        navLive.isFocusable = true
        navLive.requestFocus()
    }

    /**
     * Passes memory pressure on to Glide's caches.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Glide.get(this).onTrimMemory(level)
    }

    /**
     * Pausing cancels the guide and debounce jobs and the pending replay, clears the preview texts
     * and releases the engine, so no stream plays while the screen is hidden.
     * currentPreviewChannel is kept for the replay in onResume.
     */
    override fun onPause() {
        super.onPause()
        epgJob?.cancel()
        debouncePreviewJob?.cancel()

        previewRunnable?.let { lifecycleHandler.removeCallbacks(it) }
        previewRunnable = null

        stopPreview()
        previewEngine?.stop()
        previewEngine?.release()
        previewEngine = null

        videoSurfaceContainer.removeAllViews()
    }

    /**
     * Each resume reloads the stream format and locks, refreshes favourites on IO, builds a new
     * preview engine and schedules the replay.
     */
    override fun onResume() {
        super.onResume()

        val prefs = getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
        // Read on every resume, so a changed STREAM_FORMAT setting applies to the next URL that
        // getFormattedStreamUrl builds.
        cachedStreamFormat = prefs.getString("STREAM_FORMAT", "ts") ?: "ts"
        updateLockedCategoriesCache()
        lifecycleScope.launch(Dispatchers.IO) { updateFavoritesCache() }

        // The surface container is cleared before initPreviewPlayer; the engine is null after
        // onPause, so a new one is made.
        videoSurfaceContainer.removeAllViews()
        initPreviewPlayer()

        // Any replay left from an earlier resume is removed first, so two runnables never queue
        // up.
        previewRunnable?.let { lifecycleHandler.removeCallbacks(it) }

        // This restarts the preview only if the activity is still resumed after 500 ms: the engine
        // made above is new and empty, so the last channel is played again.
        previewRunnable = object : Runnable {
            override fun run() {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    if (currentPreviewChannel != null) {
                        videoSurfaceContainer.postDelayed({ resumePreview() }, 200)
                    }
                }
            }
        }
        lifecycleHandler.postDelayed(previewRunnable!!, 500L)

        isReturningFromFullscreen = false
        val currentQuery = etSearch.text.toString().trim().lowercase()

        // A non-empty search is run again over all channels. Otherwise, after the first load,
        // categories are rebuilt from storage, and Favourites or a custom group on screen reloads
        // its channels, because both are read from stored lists.
        if (currentQuery.isNotEmpty()) {
            searchJob?.cancel()
            searchAllChannelsGlobally(currentQuery)
        } else {
            if (!isFirstAppLoad) {
                loadCategoriesFromDatabase()
                if (currentCategoryId.startsWith("CUSTOM_") || currentCategoryId == "FAV_LIVE_ID") {
                    fetchChannelsForCategoryAPI(currentCategoryId, false)
                }
            }
        }
    }

    /**
     * Cleared and refilled from getFavorites. It is called on IO from onCreate and onResume, and
     * on Main after remove-all.
     */
    fun updateFavoritesCache() {
        cachedFavoritesSet.clear()
        for (favChannel in getFavorites()) cachedFavoritesSet.add(favChannel.stream_id)
    }

    /**
     * Copies the stored locks into the set; onCreate, onResume and a lock toggle call it.
     */
    fun updateLockedCategoriesCache() {
        cachedLockedCategoriesSet.clear()
        cachedLockedCategoriesSet.addAll(getLockedCategories())
    }

    /**
     * Opens the channel full screen; an empty URL only shows a toast. Demo channels go straight to
     * the player with raw URLs. Other channels first have their formatted URL resolved by
     * getPrivacyUrl.
     */
    fun playChannelFullscreen(channel: LiveChannel) {
        if (channel.url.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_stream_empty), Toast.LENGTH_SHORT).show()
            return
        }

        isReturningFromFullscreen = true
        // A channel counts as demo when it has the fixed demo URL or when the whole playlist is
        // the demo one.
        val isDemoMode = channel.url == "http://demo.url/live" ||
                playlistUniqueId == "demo_playlist_12345"

        if (isDemoMode) {
            val intent = Intent(this, LivePlayerActivity::class.java)
            intent.putExtra("STREAM_URL", channel.url.trim())
            intent.putExtra("STREAM_TITLE", channel.name)
            intent.putExtra("STREAM_TYPE", "LIVE")

            // Hand the player up to 100 neighbouring channels on each side of the selected one.
            val foundIndex = currentDisplayedChannels.indexOfFirst { it.stream_id == channel.stream_id }
            val centerIndex = if (foundIndex == -1) 0 else foundIndex
            val windowStart = maxOf(0, centerIndex - 100)
            val windowEnd = minOf(currentDisplayedChannels.size - 1, centerIndex + 100)
            val nearbyChannels = if (currentDisplayedChannels.isNotEmpty()) {
                currentDisplayedChannels.subList(windowStart, windowEnd + 1)
            } else {
                listOf(channel)
            }
            val relativeIndex = if (foundIndex == -1) 0 else centerIndex - windowStart

            // Demo URLs are passed trimmed but without any format or host change. The window is
            // the same 201-channel window as in launchFullscreenPlayer.
            intent.putExtra("CHANNEL_URLS", nearbyChannels.map { it.url.trim() }.toTypedArray())
            intent.putExtra("CHANNEL_NAMES", nearbyChannels.map { it.name }.toTypedArray())
            intent.putExtra("CHANNEL_IDS", nearbyChannels.map { it.stream_id }.toIntArray())
            intent.putExtra("CHANNEL_ICONS", nearbyChannels.map { it.stream_icon ?: "" }.toTypedArray())
            intent.putExtra("CURRENT_INDEX", relativeIndex)
            startActivity(intent)
            return
        }

        val formattedUrl = getFormattedStreamUrl(channel.url.trim())
        // The non-demo path resolves the formatted URL first; the neighbour list gets the same host.
        getPrivacyUrl(formattedUrl) { privacyUrl -> launchFullscreenPlayer(this, channel, formattedUrl, privacyUrl) }
    }

    /**
     * Shows the channel in the preview pane. An empty URL only shows an error text. Demo channels
     * show a picture and fixed text, with no stream and no guide request. Other channels cancel
     * the previous guide job, start a new one and load the formatted URL into the engine; the load
     * does nothing while the engine is null.
     */
    fun playChannelInPreview(channel: LiveChannel) {
        if (channel.url.isEmpty()) {
            previewError.visibility = View.VISIBLE
            previewError.text = getString(R.string.toast_stream_empty)
            return
        }

        val isDemoMode = channel.url == "http://demo.url/live" ||
                playlistUniqueId == "demo_playlist_12345"

        previewContainer.setBackgroundColor(Color.TRANSPARENT)
        previewEngine?.stop()

        currentPreviewChannel = channel
        tvEpgChannelName.text = channel.name
        tvPreviewChannelName.text = channel.name

        if (isDemoMode) {
            imgDemoPreview.visibility = View.GONE
            videoSurfaceContainer.visibility = View.INVISIBLE
            previewLoading.visibility = View.GONE
            previewError.visibility = View.VISIBLE
            previewError.text = ""
            previewError.setBackgroundResource(R.drawable.demo_live)

            // Used when the demo_program_info resource cannot be found.
            var demoText = "Demo program playing"
            try {
                val resId = resources.getIdentifier("demo_program_info", "string", packageName)
                demoText = getString(resId)
            } catch (_: Exception) {}

            tvEpgProgramInfo.text = demoText
            tvPreviewProgramInfo.text = demoText
            epgJob?.cancel()
            return
        }

        imgDemoPreview.visibility = View.GONE
        videoSurfaceContainer.visibility = View.VISIBLE

        tvEpgProgramInfo.text = getString(R.string.loading_epg)
        tvPreviewProgramInfo.text = getString(R.string.loading_epg)
        epgJob?.cancel()

        // The short guide loads before the full list within one job, so a single cancellation
        // stops both.
        epgJob = lifecycleScope.launch(Dispatchers.IO) {
            loadCurrentEpg(channel)
            loadFullEpgList(channel)
        }

        previewError.visibility = View.GONE
        previewLoading.visibility = View.VISIBLE

        // The preview plays the formatted URL as it is, without getPrivacyUrl.
        val formattedUrl = getFormattedStreamUrl(channel.url)

        previewEngine?.loadStream(formattedUrl.trim(), true, 0)
    }
}
