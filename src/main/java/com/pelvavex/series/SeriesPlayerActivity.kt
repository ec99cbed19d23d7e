package com.pelvavex.series

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.gson.reflect.TypeToken
import com.pelvavex.R
import com.pelvavex.movies.showControlsOnKey
import com.pelvavex.settings.BaseStreamingEngine
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.Response
import unnamed.SeriesPlayerClickListener
import unnamed.urlHost

/**
 * The full-screen episode player: ExoPlayerSeriesEngineImpl behind BaseStreamingEngine, with the
 * eleven controls of SeriesPlayerClickListener. It takes the extras SeriesDetailsActivity sends
 * (STREAM_URL, STREAM_TITLE, STREAM_TYPE and the season's SERIES_URLS, SERIES_NAMES, SERIES_IDS,
 * SERIES_ICONS with CURRENT_INDEX); the end of an episode plays the next one.
 */
class SeriesPlayerActivity : Activity() {

    companion object {
        @JvmStatic fun onBackClick(activity: SeriesPlayerActivity, view: View) = activity.finish()
        @JvmStatic fun onPlayPauseClick(activity: SeriesPlayerActivity, view: View) = activity.togglePlayPause()
        @JvmStatic fun onRewindClick(activity: SeriesPlayerActivity, view: View) = activity.seekBy(-10000L)
        @JvmStatic fun onFastForwardClick(activity: SeriesPlayerActivity, view: View) = activity.seekBy(10000L)
        @JvmStatic fun onNextEpisodeClick(activity: SeriesPlayerActivity, view: View) = activity.playEpisodeAt(activity.currentIndex + 1)
        @JvmStatic fun onPreviousEpisodeClick(activity: SeriesPlayerActivity, view: View) = activity.playEpisodeAt(activity.currentIndex - 1)
        @JvmStatic fun onAudioTrackClick(activity: SeriesPlayerActivity, view: View) { (activity.currentEngine as? ExoPlayerSeriesEngineImpl)?.showAudioTracks(activity) }
        @JvmStatic fun onSubtitleClick(activity: SeriesPlayerActivity, view: View) { (activity.currentEngine as? ExoPlayerSeriesEngineImpl)?.showSubtitleTracks(activity) }
        @JvmStatic fun onResizeClick(activity: SeriesPlayerActivity, view: View) = activity.cycleResizeMode()
        @JvmStatic fun onEpisodeListClick(activity: SeriesPlayerActivity, view: View) = activity.showEpisodeList()
        @JvmStatic fun onSettingsClick(activity: SeriesPlayerActivity, view: View) = activity.showSettings()
    }

    internal var currentEngine: BaseStreamingEngine? = null
    internal var streamUrl = ""
    internal var seriesUrls: List<String> = emptyList()
    internal var seriesNames: List<String> = emptyList()
    internal var currentIndex = 0
    /** Index into the six aspect modes of ExoPlayerSeriesEngineImpl.setResizeMode; 0 is fit. */
    internal var currentResizeMode = 0
    private var isLive = false
    private var retryCount = 0
    private val uiScope = MainScope()
    private var hideControlsJob: Job? = null
    private lateinit var engineContainer: FrameLayout
    private lateinit var errorImage: ImageView
    private lateinit var controlsContainer: View
    private lateinit var tvTitle: TextView
    private lateinit var btnPlayPause: ImageButton

    /** Host to address, for the privacy-mode rewrite. */
    internal val dnsCache = ConcurrentHashMap<String, String>()
    internal val dnsResolver: Dns get() = SeriesActivity.sharedDns

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.serie_player)
        streamUrl = intent.getStringExtra("STREAM_URL") ?: ""
        isLive = intent.getStringExtra("STREAM_TYPE") == "LIVE"
        seriesUrls = intent.getStringArrayListExtra("SERIES_URLS") ?: arrayListOf(streamUrl)
        seriesNames = intent.getStringArrayListExtra("SERIES_NAMES") ?: arrayListOf()
        currentIndex = intent.getIntExtra("CURRENT_INDEX", 0)

        engineContainer = findViewById(R.id.video_layout)
        errorImage = findViewById(R.id.img_no_signal)
        controlsContainer = findViewById(R.id.controls_container)
        tvTitle = findViewById(R.id.tv_player_title)
        btnPlayPause = findViewById(R.id.btn_movie_play_pause)
        tvTitle.text = intent.getStringExtra("STREAM_TITLE") ?: getString(R.string.player_default_series_title)

        listOf(R.id.btn_back_player, R.id.btn_movie_play_pause, R.id.btn_movie_rewind, R.id.btn_movie_forward,
            R.id.btn_movie_next, R.id.btn_movie_previous, R.id.btn_movie_audio, R.id.btn_movie_subtitle,
            R.id.btn_movie_resize, R.id.btn_movie_epg, R.id.btn_settings).forEachIndexed { index, id ->
            findViewById<View>(id).setOnClickListener(SeriesPlayerClickListener(this, index))
        }
        engineContainer.setOnClickListener { toggleControls() }

        btnPlayPause.requestFocus()
        spawnEngine(0L)
        resetHideTimer()
    }

    /** Makes the engine when there is none, then loads the stream at the given position. */
    private fun spawnEngine(startPositionMs: Long) {
        errorImage.visibility = View.GONE
        val engine = currentEngine ?: ExoPlayerSeriesEngineImpl().also { created ->
            created.initialize(this, engineContainer)
            created.setOnEngineStateListener(object : BaseStreamingEngine.EngineStateListener {
                override fun onReady() { retryCount = 0; btnPlayPause.setImageResource(R.drawable.a_ic_custom_pause) }
                override fun onBuffering() {}
                // Auto-next; after the last episode the stream is reconnected silently.
                override fun onVideoEnded() {
                    if (currentIndex < seriesUrls.size - 1) playEpisodeAt(currentIndex + 1) else uiScope.launch { reconnectAfterDelay() }
                }
                // Posted, so the engine is not released inside its own listener.
                override fun onError(errorMessage: String) { engineContainer.post { showPlaylistUnavailable() } }
            })
            created.setResizeMode(currentResizeMode)
            currentEngine = created
        }
        val privacy = getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE).getString("PRIVACY_MODE_ENABLED", "no") == "yes"
        if (privacy) getPrivacyUrl(streamUrl) { engine.loadStream(it, isLive, startPositionMs) }
        else engine.loadStream(streamUrl, isLive, startPositionMs)
    }

    /** Plays the episode at index of the season's list; outside the list nothing changes. */
    internal fun playEpisodeAt(index: Int) {
        if (index < 0 || index >= seriesUrls.size) return
        currentIndex = index
        streamUrl = seriesUrls[index]
        seriesNames.getOrNull(index)?.let { tvTitle.text = it }
        retryCount = 0
        resetHideTimer()
        spawnEngine(0L)
    }

    /** Releases the engine and shows the no-signal picture with the controls, which stay. */
    internal fun showNoSignalWithUI() {
        currentEngine?.release()
        currentEngine = null
        hideControlsJob?.cancel()
        errorImage.visibility = View.VISIBLE
        controlsContainer.visibility = View.VISIBLE
        btnPlayPause.setImageResource(R.drawable.a_ic_custom_play)
        btnPlayPause.requestFocus()
    }

    /** Loads the stream again where it stood; the fifth reconnect in a row shows no signal. */
    internal fun silentReconnect() {
        retryCount++
        if (retryCount > 4) { retryCount = 0; showNoSignalWithUI(); return }
        spawnEngine(currentEngine?.getCurrentPosition() ?: 0L)
    }

    internal fun togglePlayPause() {
        resetHideTimer()
        val engine = currentEngine ?: return
        if (engine.isPlaying()) {
            engine.pause()
            btnPlayPause.setImageResource(R.drawable.a_ic_custom_play)
        } else {
            engine.play()
            btnPlayPause.setImageResource(R.drawable.a_ic_custom_pause)
        }
    }

    /** Skips by deltaMs, never before 0 nor, when the duration is known, past it. */
    internal fun seekBy(deltaMs: Long) {
        resetHideTimer()
        val engine = currentEngine ?: return
        val duration = engine.getDuration()
        var target = (engine.getCurrentPosition() + deltaMs).coerceAtLeast(0L)
        if (duration > 0) target = target.coerceAtMost(duration)
        engine.seekTo(target)
    }

    /** Cycles fit, stretch, crop, 16:9, 4:3, 16:10 and names the new mode. */
    internal fun cycleResizeMode() {
        resetHideTimer()
        currentResizeMode = (currentResizeMode + 1) % 6
        val names = listOf(R.string.aspect_ratio_fit, R.string.aspect_ratio_stretch, R.string.aspect_ratio_crop,
            R.string.aspect_ratio_16_9, R.string.aspect_ratio_4_3, R.string.aspect_ratio_16_10)
        Toast.makeText(this, getString(R.string.aspect_ratio_format, getString(names[currentResizeMode])), Toast.LENGTH_SHORT).show()
        currentEngine?.setResizeMode(currentResizeMode)
    }

    /** The season's episodes; the one picked plays. */
    internal fun showEpisodeList() {
        hideControlsJob?.cancel()
        AlertDialog.Builder(this).setTitle(R.string.title_episodes)
            .setSingleChoiceItems(seriesNames.toTypedArray(), currentIndex) { dialog, which -> dialog.dismiss(); playEpisodeAt(which) }
            .show()
    }

    /** Audio, subtitles and the picture size in one list. */
    internal fun showSettings() {
        hideControlsJob?.cancel()
        val view = controlsContainer
        AlertDialog.Builder(this).setItems(arrayOf(getString(R.string.player_audio), getString(R.string.player_subtitle), getString(R.string.player_size))) { _, which ->
            when (which) {
                0 -> onAudioTrackClick(this, view)
                1 -> onSubtitleClick(this, view)
                else -> cycleResizeMode()
            }
        }.show()
    }

    private fun toggleControls() {
        if (controlsContainer.visibility == View.VISIBLE) {
            controlsContainer.visibility = View.GONE
        } else {
            controlsContainer.visibility = View.VISIBLE
            resetHideTimer()
        }
    }

    /** The controls hide after 5 s without use, except on the no-signal screen. */
    private fun resetHideTimer() {
        hideControlsJob?.cancel()
        if (errorImage.visibility == View.VISIBLE) return
        hideControlsJob = uiScope.launch {
            delay(5000)
            controlsContainer.visibility = View.GONE
        }
    }

    /** Every key restarts the hide timer; while the controls are hidden a key shows them (showControlsOnKey). */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        resetHideTimer()
        return showControlsOnKey(event, controlsContainer, btnPlayPause) || super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        super.onPause()
        currentEngine?.pause()
    }

    override fun onResume() {
        super.onResume()
        currentEngine?.play()
    }

    override fun onDestroy() {
        uiScope.cancel()
        currentEngine?.release()
        currentEngine = null
        super.onDestroy()
    }


    private fun showPlaylistUnavailable() {
        Toast.makeText(this, getString(R.string.toast_playlist_not_available), Toast.LENGTH_LONG).show()
        showNoSignalWithUI()
    }

    private suspend fun reconnectAfterDelay() {
        delay(500)
        silentReconnect()
    }

    class UserAgentInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // header() replaces any User-Agent already on the request instead of adding a second
            // one.
            return chain.proceed(chain.request().newBuilder().header("User-Agent", "TVPlusPro").build())
        }
    }

    // Resolves the URL's host to an IP (cached) and hands the rewritten URL to the callback on the main thread;
    // falls back to the original URL when there is no host, the URL is https, no address or an error.
    fun getPrivacyUrl(originalUrl: String, callback: (String) -> Unit) {
        uiScope.launch(Dispatchers.IO) {
            try {
                val uri = Uri.parse(originalUrl)
                // An https URL keeps its host, which its certificate names.
                val originalDomain = uri.host?.takeIf { uri.scheme != "https" } ?: run {
                    withContext(Dispatchers.Main) { callback(originalUrl) }
                    return@launch
                }

                if (dnsCache.containsKey(originalDomain)) {
                    val cachedIp = dnsCache[originalDomain]!!
                    val maskedUrl = originalUrl.replaceFirst(originalDomain, cachedIp)
                    withContext(Dispatchers.Main) { callback(maskedUrl) }
                    return@launch
                }

                val addresses = dnsResolver.lookup(originalDomain)
                if (addresses.isNotEmpty()) {
                    // When hostAddress is null the domain itself is cached, so later calls for
                    // that host skip the lookup and get it back unchanged. An IPv6 address goes in
                    // brackets, and only the host, not the same text in the path, is replaced.
                    val ip = addresses[0].urlHost() ?: originalDomain
                    dnsCache[originalDomain] = ip
                    val maskedUrl = originalUrl.replaceFirst(originalDomain, ip)
                    withContext(Dispatchers.Main) { callback(maskedUrl) }
                } else {
                    withContext(Dispatchers.Main) { callback(originalUrl) }
                }
            } catch (e: Exception) {
                // Any exception, including a failed lookup, still hands back the original URL, so
                // every path ends in a callback.
                withContext(Dispatchers.Main) { callback(originalUrl) }
            }
        }
    }

    /**
     * The anonymous TypeToken subclass keeps the generic list type that erasure would drop, so
     * Gson can rebuild a list of SeriesItem.
     */
    class CurrentFavsType : TypeToken<MutableList<SeriesItem>>()

    /**
     * Same captured type as CurrentFavsType.
     */
    class FavListType : TypeToken<MutableList<SeriesItem>>()
}
