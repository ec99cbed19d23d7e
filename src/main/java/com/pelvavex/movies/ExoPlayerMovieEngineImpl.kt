/*
 * Wraps a Media3 ExoPlayer behind the BaseStreamingEngine interface and draws it into a container
 * the caller supplies. initialize builds the player, a PlayerView without controls and an opaque
 * black overlay stacked above it, and it has to run first, since every other method goes through
 * the nullable player and views it creates. loadStream attaches an HTTP-backed media source and
 * starts playback. The overlay stays up until the player reports ready, and it comes back on stop,
 * on errors and on each new load. Player state changes go to the single listener set through
 * setOnEngineStateListener, and release tears the whole chain down and clears the fields.
 */
package com.pelvavex.movies

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TrackSelectionDialogBuilder

import com.pelvavex.R
import com.pelvavex.settings.BaseStreamingEngine

class ExoPlayerMovieEngineImpl : BaseStreamingEngine {

    private var playerView: PlayerView? = null
    /**
     * Null before initialize and after release, so every call made through it does nothing outside
     * that window.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Full-screen black view added after the player view, so it is drawn on top and hides the
     * video surface until the player is ready.
     */
    private var blackOverlay: View? = null
    /**
     * Only one listener is held, so a later setOnEngineStateListener call replaces the earlier
     * one.
     */
    private var stateListener: BaseStreamingEngine.EngineStateListener? = null
    private var trackSelector: DefaultTrackSelector? = null

    @OptIn(UnstableApi::class)
    override fun initialize(context: Context, container: ViewGroup) {
        // Allowing mixed-MIME and non-seamless adaptation lets adaptive streams switch video
        // formats even when the switch cannot be seamless.
        trackSelector = DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    // No upper bound on the selected video size.
                    .setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoNonSeamlessAdaptiveness(true)
            )
        }

        // The buffer durations are a 15000 ms minimum, a 30000 ms maximum, 1500 ms before playback
        // starts and 3000 ms after a rebuffer, plus a byte target of 33554432. With time priority
        // turned off, reaching the byte target can stop loading before the duration bounds are
        // met.
        val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(allocator)
            .setTargetBufferBytes(33554432)
            .setBufferDurationsMs(15000, 30000, 1500, 3000)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()

        // Drops the MediaTek codec2 HEVC decoder so another decoder is picked.
        val mediaCodecSelector = MediaCodecSelector { mimeType, secureDecoderRequired, tunnelingRequired ->
            val infos = MediaCodecUtil.getDecoderInfos(mimeType, secureDecoderRequired, tunnelingRequired)
            // The decoder list is copied into a mutable list so entries can be removed, and the
            // name match ignores case.
            val mutableInfos = infos.toMutableList()

            mutableInfos.removeAll { it.name.equals("c2.mtk.hevc.decoder", ignoreCase = true) }

            mutableInfos
        }

        // Extension renderers are turned on, and decoder fallback lets a renderer try the next
        // decoder in the filtered list if one fails to initialize.
        val renderersFactory = DefaultRenderersFactory(context)
            .setMediaCodecSelector(mediaCodecSelector)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)

        exoPlayer = ExoPlayer.Builder(context, renderersFactory)
            .setLoadControl(loadControl)
            .setTrackSelector(trackSelector!!)
            .build()

        playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            // The built-in controller is disabled, so the view shows no playback controls of its
            // own.
            useController = false
            player = exoPlayer
        }

        blackOverlay = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            visibility = View.VISIBLE
        }

        // Order matters here: the overlay is added second, so it is drawn above the player view.
        container.addView(playerView)
        container.addView(blackOverlay)

        exoPlayer?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    // The overlay is hidden on every move into READY, including after buffering,
                    // so video is only revealed once the player can render.
                    Player.STATE_READY -> {
                        blackOverlay?.visibility = View.GONE
                        stateListener?.onReady()
                    }
                    Player.STATE_ENDED -> stateListener?.onVideoEnded()
                    Player.STATE_BUFFERING -> {
                        stateListener?.onBuffering()
                    }
                    else -> { }
                }
            }

            // On error the overlay is restored, and the error code with the cause's message (or
            // the error's own message when there is no cause) is shown in a long toast and logged.
            // The listener gets the error's message, or a string resource when that message is
            // null.
            override fun onPlayerError(error: PlaybackException) {
                blackOverlay?.visibility = View.VISIBLE
                val detailMessage = error.cause?.message ?: error.message
                val fullErrorMsg = "Error Code: ${error.errorCodeName}\nDetails: $detailMessage"
                Toast.makeText(context, fullErrorMsg, Toast.LENGTH_LONG).show()
                Log.e("ExoPlayerDebug", fullErrorMsg, error)
                stateListener?.onError(error.message ?: context.getString(R.string.error_vlc_encountered))
            }
        })
    }

    @OptIn(UnstableApi::class)
    override fun loadStream(url: String, isLive: Boolean, startPositionMs: Long) {
        // The overlay goes up before the empty-URL check, so an empty URL leaves the screen black
        // and leaves any previous media in the player untouched.
        blackOverlay?.visibility = View.VISIBLE
        if (url.isEmpty()) return

        val uri = Uri.parse(url)
        // Each load builds a fresh data source factory. The same user agent is sent both through
        // setUserAgent and as a default request header, redirects between http and https are
        // followed, and connects and reads time out after 30 seconds.
        val headers = mapOf("User-Agent" to "TVPlusPro")

        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("TVPlusPro")
            .setDefaultRequestProperties(headers)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(30000)
            .setReadTimeoutMs(30000)

        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
        val mediaItem = MediaItem.fromUri(uri)
        val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)

        exoPlayer?.setMediaSource(mediaSource)

        // Seeking before prepare makes playback begin at the saved position; live streams and
        // positions of zero or less start at the default position.
        if (!isLive && startPositionMs > 0) {
            exoPlayer?.seekTo(startPositionMs)
        }

        exoPlayer?.prepare()
        exoPlayer?.play()
    }

    override fun play() { exoPlayer?.play() }
    override fun pause() { exoPlayer?.pause() }
    /**
     * The overlay is shown before stopping so the frozen last frame stays hidden until the next
     * READY state.
     */
    override fun stop() {
        blackOverlay?.visibility = View.VISIBLE
        exoPlayer?.stop()
    }

    override fun release() {
        // The view is detached from the player first so it does not keep a released player. The
        // player is then stopped, emptied and released, and both views are removed from whatever
        // parent holds them, so initialize is needed again before reuse.
        playerView?.player = null
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
        exoPlayer?.release()
        exoPlayer = null
        val parent = playerView?.parent as? ViewGroup
        parent?.removeView(playerView)
        parent?.removeView(blackOverlay)

        playerView = null
        blackOverlay = null
        stateListener = null
    }

    /**
     * Sizes the player view for a mode, measured against the full physical display from
     * getRealMetrics rather than the container's size.
     */
    override fun setResizeMode(mode: Int) {
        val view = playerView ?: return
        val context = view.context ?: return

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val realWidth = metrics.widthPixels
        val realHeight = metrics.heightPixels

        val params = view.layoutParams
        if (params is FrameLayout.LayoutParams) {
            params.gravity = Gravity.CENTER
        }

        // Scale is reset on every call, so leaving zoom mode undoes its 1.15 enlargement.
        view.scaleX = 1.0f
        view.scaleY = 1.0f

        // These defaults mean any mode without a branch, 0 included, fills the parent and fits the
        // video inside it.
        var targetWidth = ViewGroup.LayoutParams.MATCH_PARENT
        var targetHeight = ViewGroup.LayoutParams.MATCH_PARENT
        var resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

        // Modes: 0 fit, 1 fill, 2 zoom, 3 16:9, 4 4:3, 5 16:10; any other value fits.
        when (mode) {
            1 -> {
                targetWidth = ViewGroup.LayoutParams.MATCH_PARENT
                targetHeight = ViewGroup.LayoutParams.MATCH_PARENT
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }

            2 -> {
                val zoomFactor = 1.15f
                targetWidth = ViewGroup.LayoutParams.MATCH_PARENT
                targetHeight = ViewGroup.LayoutParams.MATCH_PARENT
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                view.scaleX = zoomFactor
                view.scaleY = zoomFactor
            }

            3 -> {
                // Integer 16:9 box: on a 1920x1080 display, 1920*9/16 = 1080 fits the height,
                // giving 1920x1080. If the computed height exceeds the screen, the width is
                // derived from the full height instead.
                val fullWidthHeight = realWidth * 9 / 16
                if (fullWidthHeight <= realHeight) {
                    targetWidth = realWidth
                    targetHeight = fullWidthHeight
                } else {
                    targetHeight = realHeight
                    targetWidth = 16 * realHeight / 9
                }
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }

            4 -> {
                // On 1920x1080, 1920*3/4 = 1440 exceeds 1080, so the height becomes 1080 and the
                // width 4*1080/3 = 1440, centred by the gravity.
                val fullWidthHeight = realWidth * 3 / 4
                if (fullWidthHeight <= realHeight) {
                    targetWidth = realWidth
                    targetHeight = fullWidthHeight
                } else {
                    targetHeight = realHeight
                    targetWidth = 4 * realHeight / 3
                }
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }

            5 -> {
                // On 1920x1080, 1920*10/16 = 1200 exceeds 1080, so the view becomes 16*1080/10 =
                // 1728 wide and 1080 high.
                val fullWidthHeight = realWidth * 10 / 16
                if (fullWidthHeight <= realHeight) {
                    targetWidth = realWidth
                    targetHeight = fullWidthHeight
                } else {
                    targetHeight = realHeight
                    targetWidth = 16 * realHeight / 10
                }
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
        }

        // The shared params object is changed in place and then assigned back so the view takes
        // the new size; the parent is laid out again as well, since a fixed-size child changes its
        // layout.
        params.width = targetWidth
        params.height = targetHeight
        view.resizeMode = resizeMode
        view.layoutParams = params
        view.requestLayout()
        view.invalidate()
        (view.parent as? View)?.requestLayout()
    }

    override fun seekTo(positionMs: Long) { exoPlayer?.seekTo(positionMs) }
    override fun getCurrentPosition(): Long = exoPlayer?.currentPosition ?: 0
    /**
     * Both getters return 0 when there is no player; otherwise the duration is the player's own
     * value, which is C.TIME_UNSET while it is still unknown.
     */
    override fun getDuration(): Long = exoPlayer?.duration ?: 0
    override fun isPlaying(): Boolean = exoPlayer?.isPlaying == true
    override fun setOnEngineStateListener(listener: BaseStreamingEngine.EngineStateListener) { stateListener = listener }

    /**
     * Opens Media3's track selection dialog for text tracks on the current player, and does
     * nothing before initialize or after release; showAudioTracks does the same for audio tracks.
     */
    @OptIn(UnstableApi::class)
    fun showSubtitleTracks(context: Context) {
        val player = exoPlayer ?: return
        val trackSelectionDialog = TrackSelectionDialogBuilder(
            context,
            context.getString(R.string.player_subtitle_label),
            player,
            C.TRACK_TYPE_TEXT
        ).build()
        trackSelectionDialog.show()
    }

    @OptIn(UnstableApi::class)
    fun showAudioTracks(context: Context) {
        val player = exoPlayer ?: return
        val trackSelectionDialog = TrackSelectionDialogBuilder(
            context,
            context.getString(R.string.player_audio_label),
            player,
            C.TRACK_TYPE_AUDIO
        ).build()
        trackSelectionDialog.show()
    }
}
