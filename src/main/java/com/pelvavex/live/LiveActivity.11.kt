package com.pelvavex.live

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.pelvavex.R
import com.pelvavex.settings.BaseActivity
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

class LiveActivity : BaseActivity() {

    companion object {
        /**
         * Shared by all instances so that both plain requests and DNS-over-HTTPS lookups reuse one
         * connection pool.
         */
        private val sharedClient: OkHttpClient by lazy { OkHttpClient() }
        private val sharedDns: DnsOverHttps by lazy {
            DnsOverHttps.Builder()
                .client(sharedClient)
                .build()
        }
    }

    private lateinit var etSearch: EditText
    lateinit var gridChannels: StrictFocusRecyclerView
    lateinit var listCategories: StrictFocusRecyclerView

    private lateinit var tvPreviewChannelName: TextView
    private lateinit var tvEpgChannelName: TextView
    private lateinit var tvEpgProgramInfo: TextView
    private lateinit var tvPreviewProgramInfo: TextView

    @Volatile
    private var currentPreviewChannel: LiveChannel? = null
    private var epgJob: Job? = null
    private lateinit var previewContainer: FrameLayout

    private var searchJob: Job? = null
    private var debouncePreviewJob: Job? = null

    var currentDisplayedChannels: List<LiveChannel> = mutableListOf()
    var lastSelectedChannelIndex = 0

    private var previewEngine: ExoPlayerPreviewEngineImpl? = null
    private lateinit var videoSurfaceContainer: FrameLayout
    private lateinit var previewLoading: ProgressBar
    private lateinit var previewError: TextView
    private lateinit var imgDemoPreview: ImageView

    private val cachedFavoritesSet = HashSet<Int>()
    private val cachedLockedCategoriesSet = HashSet<String>()

    private var currentCategoryId: String = ""
    var isFirstAppLoad: Boolean = true
    lateinit var categoryAdapter: CategoryLiveAdapter

    private var playlistUniqueId: String = "default"

    private var cachedStreamFormat: String = "ts"
    private var isReturningFromFullscreen = false

    private val lifecycleHandler = Handler(Looper.getMainLooper())
    private var previewRunnable: Runnable? = null

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        com.bumptech.glide.a.b(this).onTrimMemory(level)
    }

    override fun onPause() {
        super.onPause()
        epgJob?.cancel()
        debouncePreviewJob?.cancel()

        // Remove the pending restart before the engine is released, so it cannot fire against a
        // torn-down preview.
        previewRunnable?.let { lifecycleHandler.removeCallbacks(it) }
        previewRunnable = null

        stopPreview()
        previewEngine?.stop()
        previewEngine?.release()
        previewEngine = null

        videoSurfaceContainer.removeAllViews()
    }

    override fun onResume() {
        super.onResume()

        val prefs = getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
        // Read again on every resume so a changed stream format applies to the next URL built.
        cachedStreamFormat = prefs.getString("STREAM_FORMAT", "ts") ?: "ts"
        updateLockedCategoriesCache()
        lifecycleScope.launch(Dispatchers.IO) { updateFavoritesCache() }

        // Clear surfaces left by the released engine before a new one is attached.
        videoSurfaceContainer.removeAllViews()
        initPreviewPlayer()

        // Drop any pending restart so that only one is ever queued.
        previewRunnable?.let { lifecycleHandler.removeCallbacks(it) }

        // This restarts the preview only if the activity is still resumed after 500 ms and the
        // engine is still null. In that case the loadStream call in playChannelInPreview did
        // nothing, so the last channel is played again.
        previewRunnable = object : Runnable {
            override fun run() {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    if (previewEngine == null && currentPreviewChannel != null) {
                        videoSurfaceContainer.postDelayed({ playChannelInPreview(currentPreviewChannel!!) }, 200)
                    }
                }
            }
        }
        lifecycleHandler.postDelayed(previewRunnable!!, 500L)

        isReturningFromFullscreen = false
        val currentQuery = etSearch.text.toString().trim().lowercase()

        if (currentQuery.isNotEmpty()) {
            searchJob?.cancel()
            searchAllChannelsGlobally(currentQuery)
        } else {
            if (!isFirstAppLoad) {
                loadCategoriesFromDatabase()
                // Only custom and favourite categories have their channel list fetched again.
                // Other categories keep the channels already shown.
                if (currentCategoryId.startsWith("CUSTOM_") || currentCategoryId == "FAV_LIVE_ID") {
                    fetchChannelsForCategoryAPI(currentCategoryId, false)
                }
            }
        }
    }

    fun updateFavoritesCache() {
        // Cleared first so favourites removed elsewhere drop out of the set.
        cachedFavoritesSet.clear()
        for (favChannel in getFavorites()) cachedFavoritesSet.add(favChannel.stream_id)
    }

    fun updateLockedCategoriesCache() {
        cachedLockedCategoriesSet.clear()
        cachedLockedCategoriesSet.addAll(getLockedCategories())
    }

    fun playChannelFullscreen(channel: LiveChannel) {
        if (channel.url.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_stream_empty), Toast.LENGTH_SHORT).show()
            return
        }

        isReturningFromFullscreen = true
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
            // An empty list would make windowEnd -1, so the selected channel alone is sent.
            val nearbyChannels = if (currentDisplayedChannels.isNotEmpty()) {
                currentDisplayedChannels.subList(windowStart, windowEnd + 1)
            } else {
                listOf(channel)
            }
            // Example: with 500 channels and the pick at index 250, the window is 150..350 (201
            // entries) and the index is 100. At index 30 it is 0..130 and the index stays 30. If
            // the pick is not in the list, the window is centred on 0 and the index is 0.
            val relativeIndex = if (foundIndex == -1) 0 else centerIndex - windowStart

            intent.putExtra("CHANNEL_URLS", nearbyChannels.map { it.url.trim() }.toTypedArray())
            intent.putExtra("CHANNEL_NAMES", nearbyChannels.map { it.name }.toTypedArray())
            intent.putExtra("CHANNEL_IDS", nearbyChannels.map { it.stream_id }.toIntArray())
            intent.putExtra("CHANNEL_ICONS", nearbyChannels.map { it.stream_icon ?: "" }.toTypedArray())
            intent.putExtra("CURRENT_INDEX", relativeIndex)
            startActivity(intent)
            return
        }

        val formattedUrl = getFormattedStreamUrl(channel.url.trim())
        // The non-demo path resolves the formatted URL first and sends a single stream with no
        // neighbour list.
        getPrivacyUrl(formattedUrl) { privacyUrl ->
            val intent = Intent(this, LivePlayerActivity::class.java)
            intent.putExtra("STREAM_URL", privacyUrl)
            intent.putExtra("STREAM_TITLE", channel.name)
            intent.putExtra("STREAM_TYPE", "LIVE")
            startActivity(intent)
        }
    }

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

        // Kept even when the engine is null, so the resume restart knows what to play.
        currentPreviewChannel = channel
        tvEpgChannelName.text = channel.name
        tvPreviewChannelName.text = channel.name

        if (isDemoMode) {
            imgDemoPreview.visibility = View.GONE
            videoSurfaceContainer.visibility = View.INVISIBLE
            previewLoading.visibility = View.GONE
            previewError.visibility = View.VISIBLE
            // In demo mode the error view shows the demo image as its background, so its text is
            // cleared.
            previewError.text = ""
            previewError.setBackgroundResource(R.drawable.demo_live)

            var demoText = "Demo program playing"
            try {
                // getIdentifier returns 0 when the string is absent, and getString(0) then throws,
                // so the default text stays.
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
        // Cancel the previous channel's EPG load so its result cannot overwrite this channel's
        // info.
        epgJob?.cancel()

        epgJob = lifecycleScope.launch(Dispatchers.IO) {
            loadCurrentEpg(channel)
            loadFullEpgList(channel)
        }

        previewError.visibility = View.GONE
        previewLoading.visibility = View.VISIBLE

        val formattedUrl = getFormattedStreamUrl(channel.url)

        previewEngine?.loadStream(formattedUrl.trim(), true, 0)
    }
}
