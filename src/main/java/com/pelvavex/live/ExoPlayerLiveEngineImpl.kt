package com.pelvavex.live

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TrackSelectionDialogBuilder
import com.pelvavex.R
import com.pelvavex.settings.BaseStreamingEngine

// Live-stream engine powered by Media3 ExoPlayer.
class ExoPlayerLiveEngineImpl : BaseStreamingEngine {

    /**
     * Null before initialize and after release; every public call goes through ?. so it does
     * nothing in those states.
     */
    private var exoPlayer: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var stateListener: BaseStreamingEngine.EngineStateListener? = null
    private var trackSelector: DefaultTrackSelector? = null

    /**
     * Covers the video from each load until the first STATE_READY, and again on error or stop, so
     * stale or empty frames never show.
     */
    private var blackOverlay: View? = null

    // build player, view, and black overlay and add the view and overlay to the given container
    override fun initialize(context: Context, container: ViewGroup) {

        // track selector for audio/subtitle tracks
        trackSelector = DefaultTrackSelector(context)

        // load control for buffer settings
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(
                DefaultAllocator(
                    true,
                    C.DEFAULT_BUFFER_SEGMENT_SIZE
                )
            )
            .setTargetBufferBytes(32 * 1024 * 1024) // 32 MB mem
            // min 2 s, max 8 s, 0.5 s before playback, 1 s after rebuffer
            .setBufferDurationsMs(
                2000,
                8000,
                500,
                1000,
            )
            .setPrioritizeTimeOverSizeThresholds(
                false
            )
            .build()

        val extractorsFactory = DefaultExtractorsFactory()
            .setTsExtractorFlags( // TS extractor flags
                25
            )

        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("TVPlusPro")
            .setDefaultRequestProperties(
                mapOf("User-Agent" to "TVPlusPro")
            )
            .setConnectTimeoutMs(
                20_000
            )
            .setReadTimeoutMs(
                20_000
            )
            .setAllowCrossProtocolRedirects(true)

        // source factory uses our extractors and http config
        val mediaSourceFactory = DefaultMediaSourceFactory(
            httpDataSourceFactory,
            extractorsFactory
        )
         val mtkHevcCodecSelector = MtkHevcCodecSelector()
        
        val renderersFactory = DefaultRenderersFactory(context)
            .setMediaCodecSelector(mtkHevcCodecSelector)
            .setEnableDecoderFallback(true)

        // Decoder fallback lets a later codec in the selector's order be tried if the first one
        // fails to initialise.
        exoPlayer = ExoPlayer.Builder(context, renderersFactory)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .setTrackSelector(trackSelector!!)
            .build()

        // player view must have no built-in controller
        playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            // Playback is driven only through this engine's methods, so the view shows video only.
            useController = false
            player = exoPlayer
        }


        blackOverlay = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            visibility = View.VISIBLE
        }

        // add both to given container
        container.addView(playerView)
        // Added after the player view so it draws on top of it.
        container.addView(blackOverlay)

        // listen to exoplayer events and forward to registered state listener
        exoPlayer?.addListener(object : Player.Listener {

            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> {
                        stateListener?.onBuffering()
                    }
                    Player.STATE_READY -> {
                        blackOverlay?.visibility = View.GONE

                        stateListener?.onReady() }
                    Player.STATE_ENDED -> stateListener?.onVideoEnded()
                }
            }

            // The overlay hides the last frame while the listener reports the error text, or a
            // generic string when the exception has none.
            override fun onPlayerError(error: PlaybackException) {
                blackOverlay?.visibility = View.VISIBLE
                stateListener?.onError(
                    error.message
                        ?: context.getString(R.string.error_vlc_encountered)
                )
            }
        })
    }

    // parse url and load into exoplayer then start playback
    override fun loadStream(url:String, isLive:Boolean, startPositionMs: Long) {

        // black overlay visible during stream loading
        blackOverlay?.visibility = View.VISIBLE


        // An empty URL leaves the overlay up and the player untouched, so any previous media stays
        // loaded but hidden.
        if (url.isEmpty()) {
            return
        }

        val parsedUri = Uri.parse(url)

        val mediaItem = MediaItem.Builder()
            .setUri(parsedUri)
            .
            apply {
                // live stream config
                if (isLive) {
                    // Playback aims to sit 3 s behind the live edge, allows up to 8 s, and may run
                    // at 1.02x to catch up.
                    setLiveConfiguration(
                        MediaItem.LiveConfiguration.Builder()
                            .setTargetOffsetMs(3_000)
                            .setMaxOffsetMs(8_000)
                            .setMaxPlaybackSpeed(1.02f)
                            .build()
                    )
                }
            }
            .build()


        exoPlayer?.apply {
            setMediaItem(mediaItem)

            // A start position applies only to on-demand media; live streams start at the live
            // offset above.
            if(!isLive && startPositionMs>0){
                seekTo(startPositionMs)
            }

            prepare()
            play()
        }
    }

    override fun play() { exoPlayer?.play() }

    override fun pause() { exoPlayer?.pause() }

    override fun stop() {

        blackOverlay?.visibility = View.VISIBLE

        exoPlayer?.stop()

    }

    /**
     * The view is detached from the player before release so it no longer points at a dead player.
     */
    override fun release() {

        playerView?.player = null
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
        exoPlayer?.release()
        exoPlayer = null

        // clean view from container before releasing it
        // The overlay is removed from the player view's container, since initialize added both to
        // the same parent.
        val container = playerView?.parent as? ViewGroup
        container?.removeView(playerView)
        container?.removeView(blackOverlay)

        playerView      = null
        blackOverlay    = null
        // Cleared last so no late callback reaches a listener after release.
        stateListener   = null
    }

    override fun setOnEngineStateListener(listener: BaseStreamingEngine.EngineStateListener) {
        stateListener = listener
    }


    override fun isPlaying(): Boolean = exoPlayer?.isPlaying ?: false
    override fun getCurrentPosition(): Long = exoPlayer?.currentPosition ?: 0L
    /**
     * Passes through C.TIME_UNSET while the duration is unknown, as with live streams; only a
     * missing player gives 0.
     */
    override fun getDuration(): Long = exoPlayer?.duration ?: 0L
    override fun seekTo(positionMs: Long) { exoPlayer?.seekTo(positionMs) }

    // layoutParams width height are set before resize mode
    // gravity CENTER keeps video centered when view is larger than screen
    // fit, fill, zoom, 16:9, 4:3, and 16:10 modes applied
    override fun setResizeMode(mode: Int) {
        val view = playerView
        // Does nothing before initialize or after release.
        val host = view?.context ?: return
        // get screen dimensions for ratio calculations
        val wm = host.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        // Real metrics include system bar areas, so ratio boxes are sized against the full panel.
        wm.defaultDisplay.getRealMetrics(dm)
        val screenWidth = dm.widthPixels
        val screenHeight = dm.heightPixels

        val lp = view.layoutParams
        // ensure gravity center so view center aligns to screen center
        (lp as? FrameLayout.LayoutParams)?.gravity = Gravity.CENTER

        // reset transformation state
        view.scaleX = 1f
        // Reset so the 1.15 scale from zoom does not carry into other modes.
        view.scaleY = 1f

        when (mode) {
            0 -> { // FIT TO SCREEN
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            1 -> { // FILL SCREEN
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            2 -> { // ZOOM / CROP (fill while keeping aspect)
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                // Scales a further 15% beyond the crop, cutting off more of the edges.
                view.scaleX = 1.15f
                view.scaleY = 1.15f
            }
            3 -> { // 16:9 maximized centered inside screen
                val fullWidthHeight = (screenWidth * 9) / 16 // 16:9 height at full screen width
                val targetWidth: Int
                val targetHeight: Int
                // Integer division floors. On 1920x1080: 1920*9/16 = 1080, which fits, so the box
                // is 1920x1080.
                if (fullWidthHeight <= screenHeight) {
                    // width will be full screen width, height follows 16:9
                    targetWidth = screenWidth
                    targetHeight = fullWidthHeight
                } else {
                    // height would exceed screen height so scale down to fit height
                    targetHeight = screenHeight
                    targetWidth = (screenHeight * 16) / 9
                }
                lp.width = targetWidth
                lp.height = targetHeight
                view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            4 -> { // 4:3 maximized centered inside screen
                val fullWidthHeight = (screenWidth * 3) / 4
                val targetWidth: Int
                val targetHeight: Int
                // On 1920x1080: 1920*3/4 = 1440 > 1080, so height 1080 and width 1080*4/3 = 1440.
                if (fullWidthHeight <= screenHeight) {
                    targetWidth = screenWidth
                    targetHeight = fullWidthHeight
                } else {
                    targetHeight = screenHeight
                    targetWidth = (screenHeight * 4) / 3
                }
                lp.width = targetWidth
                lp.height = targetHeight
                view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            5 -> { // 16:10 maximized centered inside screen
                val fullWidthHeight = (screenWidth * 10) / 16 // same calculation as 16:9 but with 16:10 ratio
                val targetWidth: Int
                val targetHeight: Int
                // On 1920x1080: 1920*10/16 = 1200 > 1080, so height 1080 and width 1080*16/10 =
                // 1728.
                if (fullWidthHeight <= screenHeight) {
                    targetWidth = screenWidth
                    targetHeight = fullWidthHeight
                } else {
                    targetHeight = screenHeight
                    targetWidth = (screenHeight * 16) / 10
                }
                lp.width = targetWidth
                lp.height = targetHeight
                view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            else -> {
                // fallback fit
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        }

        // Reassigning the params makes the new width and height take effect on the next layout.
        view.layoutParams = lp
        view.requestLayout()
        view.invalidate()
        (view.parent as? View)?.requestLayout()
    }


    // launch a dialog listing all available audio tracks and apply the selected one to the player
    fun showAudioTracks(context: Context) {

        // Nothing is shown without a player; tracks are listed only once the player knows them.
        val player = exoPlayer ?: return

        // Built with the player, the dialog applies the chosen track to it directly.
        val dialog = TrackSelectionDialogBuilder(
            context,
            context.getString(R.string.player_audio_label),
            player,
            C.TRACK_TYPE_AUDIO  // audio tracks
        ).build()

        dialog.show()
    }


    // launch a dialog listing all available subtitle tracks and apply the selected one to the player
    fun showSubtitleTracks(context: Context) {
        val player = exoPlayer ?: return

        val dialog = TrackSelectionDialogBuilder(
            context,
            context.getString(R.string.player_subtitle_label),
            player,
            C.TRACK_TYPE_TEXT  // subtitle text tracks
        ).build()

        dialog.show()
    }

}
