/*
 * Plays catch-up streams over HTTP with ExoPlayer inside a caller-supplied container, behind a
 * black cover view that hides the surface until frames are ready. The caller must call initialize
 * first: it builds the player, adds the two views and hooks player state events to the engine
 * listener. loadStream, the transport calls and setResizeMode then act on that shared player and
 * view, and release tears them down. Until initialize and again after release the fields are null,
 * so every method quietly does nothing.
 */
package com.pelvavex.epg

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
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TrackSelectionDialogBuilder
import com.pelvavex.R
import com.pelvavex.settings.BaseStreamingEngine
import java.util.Collections

/**
 * Motor de streaming de ExoPlayer para Catch-up.
 * Implementa BaseStreamingEngine.
 */
class ExoPlayerCatchupEngineImpl : BaseStreamingEngine {

    /**
     * Null before initialize and after release; the safe calls below depend on this.
     */
    private var exoPlayer: ExoPlayer? = null
    private var playerView: PlayerView? = null
    /**
     * Drawn above the player view because it is added second; hiding it reveals the video.
     */
    private var blackOverlay: View? = null
    private var trackSelector: DefaultTrackSelector? = null

    /**
     * Read at callback time, so it may be set before or after initialize.
     */
    private var stateListener: BaseStreamingEngine.EngineStateListener? = null

    override fun initialize(context: Context, container: ViewGroup) {
        // Lifts the size cap and allows switching between qualities even across codecs or with
        // visible glitches, so the highest track the device can decode may be chosen.
        trackSelector = DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    .setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoNonSeamlessAdaptiveness(true)
            )
        }

        val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
        // Keeps 10 to 30 s of media buffered, starts playback after 0.5 s and resumes after a
        // stall once 1 s is buffered; the time thresholds are not given priority over the byte
        // limit.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(allocator)
            .setBufferDurationsMs(10000, 30000, 500, 1000)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()

        val extractorsFactory = DefaultExtractorsFactory()
            .setTsExtractorFlags(25)

        // Sends the same fixed user agent both through the factory and as a default header, and
        // waits up to 20 s to connect or read.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("TVPlusPro")
            .setDefaultRequestProperties(Collections.singletonMap("User-Agent", "TVPlusPro"))
            .setConnectTimeoutMs(20000)
            .setReadTimeoutMs(20000)
            .setAllowCrossProtocolRedirects(true)

        val mediaSourceFactory = DefaultMediaSourceFactory(httpDataSourceFactory, extractorsFactory)

        // Filters the stock decoder list for each MIME type. If removal leaves the list empty, the
        // renderer finds no decoder for that type.
        val customCodecSelector = object : MediaCodecSelector {
            override fun getDecoderInfos(mimeType: String, requiresSecureDecoder: Boolean, requiresTunnelingDecoder: Boolean): List<MediaCodecInfo> {
                val baseDecoders = ArrayList(MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder))
                // Descarta el decodificador HEVC de MediaTek
                baseDecoders.removeAll { it.name.startsWith("c2.mtk.hevc.decoder") }
                return baseDecoders
            }
        }

        // With fallback on, a decoder that fails to start is skipped for the next one in the
        // filtered list; extension renderers, when present, are tried before platform ones.
        val renderersFactory = DefaultRenderersFactory(context)
            .setMediaCodecSelector(customCodecSelector)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

        exoPlayer = ExoPlayer.Builder(context, renderersFactory)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .setTrackSelector(trackSelector!!)
            .build()

        // Controls are off, so all transport goes through this engine's methods.
        playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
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

        // Order matters: the overlay must come after the player view to cover it.
        container.addView(playerView)
        container.addView(blackOverlay)

        exoPlayer?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        // Only READY uncovers the video; buffering leaves the overlay as it is.
                        blackOverlay?.visibility = View.GONE
                        stateListener?.onReady()
                    }
                    Player.STATE_BUFFERING -> {
                        stateListener?.onBuffering()
                    }
                    Player.STATE_ENDED -> {
                        stateListener?.onVideoEnded()
                    }
                    else -> {}
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Covers the last frame again so a failed stream shows black rather than a frozen
                // picture.
                blackOverlay?.visibility = View.VISIBLE
                stateListener?.onError(error.message ?: "ExoPlayer Error")
            }
        })
    }

    override fun setOnEngineStateListener(listener: BaseStreamingEngine.EngineStateListener) {
        this.stateListener = listener
    }

    override fun loadStream(url: String, isLive: Boolean, startPositionMs: Long) {
        // The overlay is shown before the empty check, so an empty URL still blanks the screen.
        blackOverlay?.visibility = View.VISIBLE
        if (url.isEmpty()) return

        val mediaItem = MediaItem.fromUri(Uri.parse(url))
        exoPlayer?.setMediaItem(mediaItem)

        // A seek before prepare is kept and applied once the item loads; zero or negative starts
        // at the default position.
        if (startPositionMs > 0) {
            exoPlayer?.seekTo(startPositionMs)
        }

        exoPlayer?.prepare()
        exoPlayer?.play()
    }

    /**
     * Sizes the player view from the real screen size, system bars included. Modes 0 to 2 fill the
     * container and let the player fit, stretch or crop; 3, 4 and 5 set an exact 16:9, 4:3 or
     * 16:10 box. Any other value only recenters and resets the scale.
     */
    override fun setResizeMode(mode: Int) {
        val pv = playerView ?: return
        val context = pv.context ?: return

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = android.util.DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        val layoutParams = pv.layoutParams as? FrameLayout.LayoutParams ?: return
        layoutParams.gravity = Gravity.CENTER
        
        // Resetear escalados gráficos
        pv.scaleX = 1.0f
        pv.scaleY = 1.0f

        when (mode) {
            0 -> {
                layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
                layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
                pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            1 -> {
                layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
                layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
                pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            2 -> {
                layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
                layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
                pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                // Escalado extra sobre el zoom
                pv.scaleX = 1.15f
                pv.scaleY = 1.15f
            }
            3 -> {
                // 16:9
                val targetH = screenWidth * 9 / 16
                if (targetH <= screenHeight) {
                    layoutParams.width = screenWidth
                    layoutParams.height = targetH
                } else {
                    layoutParams.width = screenHeight * 16 / 9
                    layoutParams.height = screenHeight
                }
                pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            5 -> {
                // 16:10
                val targetH = screenWidth * 10 / 16
                // On 1920x1080 the height would be 1200 and too tall, so the box becomes
                // 1728x1080.
                if (targetH <= screenHeight) {
                    layoutParams.width = screenWidth
                    layoutParams.height = targetH
                } else {
                    layoutParams.width = screenHeight * 16 / 10
                    layoutParams.height = screenHeight
                }
                pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            4 -> {
                // 4:3
                val targetH = screenWidth * 3 / 4
                // On 1920x1080 the height would be 1440 and too tall, so the box becomes 1440x1080
                // with bars at the sides.
                if (targetH <= screenHeight) {
                    layoutParams.width = screenWidth
                    layoutParams.height = targetH
                } else {
                    layoutParams.width = screenHeight * 4 / 3
                    layoutParams.height = screenHeight
                }
                pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
        }
        // Setting the params again and requesting layout makes the new size take effect.
        pv.layoutParams = layoutParams
        pv.requestLayout()
    }

    /**
     * Returns 0 only when there is no player; an unknown duration comes back as ExoPlayer's
     * unset-time constant, not 0.
     */
    override fun getDuration(): Long =
        exoPlayer?.duration ?: 0L

    override fun getCurrentPosition(): Long =
        exoPlayer?.currentPosition ?: 0L

    override fun play() {
        exoPlayer?.play()
    }

    override fun pause() {
        exoPlayer?.pause()
    }

    override fun seekTo(positionMs: Long) {
        exoPlayer?.seekTo(positionMs)
    }

    override fun isPlaying(): Boolean =
        exoPlayer?.isPlaying == true

    /**
     * Stops loading but keeps the player, so loadStream can reuse it.
     */
    override fun stop() {
        blackOverlay?.visibility = View.VISIBLE
        exoPlayer?.stop()
    }

    /**
     * The view is detached from the player before release so it never holds a released player.
     * Afterwards every method is a no-op until initialize runs again.
     */
    override fun release() {
        playerView?.player = null
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
        exoPlayer?.release()
        exoPlayer = null

        val pv = playerView
        // Both views are removed from the player view's parent, which is the container they were
        // both added to.
        val parent = pv?.parent as? ViewGroup
        parent?.removeView(pv)
        parent?.removeView(blackOverlay)

        playerView = null
        blackOverlay = null
        stateListener = null
    }

    /**
     * The dialog works on the live player, so a choice applies at once to its track selection; it
     * does nothing if the engine is not initialized.
     */
    fun showAudioTracks(context: Context) {
        val player = exoPlayer ?: return
        TrackSelectionDialogBuilder(
            context,
            context.getString(R.string.player_audio_label),
            player,
            C.TRACK_TYPE_AUDIO
        ).build().show()
    }

    /**
     * Same as the audio dialog, but for text tracks.
     */
    fun showSubtitleTracks(context: Context) {
        val player = exoPlayer ?: return
        TrackSelectionDialogBuilder(
            context,
            context.getString(R.string.player_subtitle_label),
            player,
            C.TRACK_TYPE_TEXT
        ).build().show()
    }
}
