/*
 * Builds a lightweight ExoPlayer for one multi-screen tile and drives it through the
 * BaseStreamingEngine calls. initialize must run first. It sets up the track limits, buffering,
 * HTTP access, extractors and decoder choice, then creates the player, a PlayerView and a black
 * overlay stacked above it. Every other method works through the nullable fields and does nothing
 * before initialize or after release. The overlay is raised when a stream loads, stops or fails,
 * and is lowered only when the player reports STATE_READY. Player state changes are forwarded to
 * the listener given to setOnEngineStateListener.
 */
package com.pelvavex.live

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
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
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.pelvavex.R
import com.pelvavex.settings.BaseStreamingEngine

@OptIn(UnstableApi::class)
class ExoPlayerMultiScreenEngineImpl : BaseStreamingEngine {
    private var exoPlayer: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var blackOverlay: View? = null
    private var stateListener: BaseStreamingEngine.EngineStateListener? = null
    /**
     * Kept as a field and handed to the player builder with a non-null assertion; that holds
     * because initialize assigns it first.
     */
    private var trackSelector: DefaultTrackSelector? = null

    override fun initialize(context: Context, container: ViewGroup) {
        // Batasi resolusi dan bitrate video untuk hemat CPU dan RAM
        trackSelector = DefaultTrackSelector(context).apply {
            parameters = buildUponParameters()
                .setMaxVideoSize(640, 360) // Max resolusi 360p untuk kotak multiscreen
                .setMaxVideoBitrate(600_000)
                .build()
        }

        // The first argument turns on trimming, so the allocator gives back its memory when reset.
        val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
        // Buffers at least 1000 ms and at most 2500 ms, and starts or resumes after only 500 ms.
        // The time limits decide when to stop loading, not the byte size.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(allocator)
            .setBufferDurationsMs(1000, 2500, 500, 500)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        val extractorsFactory = DefaultExtractorsFactory()
            .setTsExtractorFlags(25)

        // The same user agent is set both ways, so every request carries it. Connects and reads
        // give up after 15 s, and redirects may switch between http and https.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("TVPlusPro")
            .setDefaultRequestProperties(mapOf("User-Agent" to "TVPlusPro"))
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(15000)
            .setAllowCrossProtocolRedirects(true)

        val mediaSourceFactory = DefaultMediaSourceFactory(httpDataSourceFactory, extractorsFactory)

        // Takes the default decoder list for the MIME type and drops every decoder whose name
        // contains the given string. If none are left, no decoder is offered for that type.
        val customCodecSelector = object : MediaCodecSelector {
            override fun getDecoderInfos(mimeType: String, requiresSecureDecoder: Boolean, requiresTunnelingDecoder: Boolean): List<MediaCodecInfo> {
                val defaultDecoders = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                // removeAll needs a mutable copy; the list returned by MediaCodecUtil is left
                // unchanged.
                val filteredDecoders = ArrayList(defaultDecoders)

                // Buang decoder HEVC MTK dari daftar kandidat
                filteredDecoders.removeAll { decoder: MediaCodecInfo ->
                    decoder.name.contains("c2.mtk.hevc.decoder")
                }
                return filteredDecoders
            }
        }

        // With fallback on, if the first decoder left in the filtered list fails to start, the
        // next one is tried.
        val renderersFactory = DefaultRenderersFactory(context)
            .setMediaCodecSelector(customCodecSelector)
            .setEnableDecoderFallback(true)

        exoPlayer = ExoPlayer.Builder(context, renderersFactory)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .setTrackSelector(trackSelector!!)
            .build()

        playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            // No on-screen controls; playback is driven only through this engine's methods.
            useController = false
            player = exoPlayer
        }

        // Kotak hitam penutup frame sampai player siap
        blackOverlay = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            visibility = View.VISIBLE
        }

        // The overlay is added after the PlayerView, so it draws on top and hides the video while
        // visible.
        container.addView(playerView)
        container.addView(blackOverlay)

        exoPlayer?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        // The overlay is lowered only here, so a tile stays black until its stream
                        // can actually render.
                        blackOverlay?.visibility = View.GONE
                        stateListener?.onReady()
                    }
                    Player.STATE_BUFFERING -> stateListener?.onBuffering()
                    Player.STATE_ENDED -> stateListener?.onVideoEnded()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // The overlay is raised again on error, and a message is always passed, using the
                // string resource when the exception has none.
                blackOverlay?.visibility = View.VISIBLE
                stateListener?.onError(error.message ?: context.getString(R.string.error_vlc_encountered))
            }
        })
    }

    override fun loadStream(url: String, isLive: Boolean, startPositionMs: Long) {
        // The overlay is raised even for an empty URL, which then returns without touching the
        // player.
        blackOverlay?.visibility = View.VISIBLE
        if (url.isEmpty()) return

        val mediaItemBuilder = MediaItem.Builder().setUri(Uri.parse(url))

        if (isLive) {
            // Live playback aims to stay 3000 ms behind the live edge, allows up to 8000 ms, and
            // speeds up to 1.02x to catch up.
            mediaItemBuilder.setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(3000)
                    .setMaxOffsetMs(8000)
                    .setMaxPlaybackSpeed(1.02f)
                    .build()
            )
        }

        val item = mediaItemBuilder.build()
        exoPlayer?.setMediaItem(item)

        // The seek comes after setMediaItem so it applies to the new item. Live streams and a
        // start of 0 or less begin at the default position.
        if (!isLive && startPositionMs > 0) {
            exoPlayer?.seekTo(startPositionMs)
        }

        // prepare starts loading and play lets playback begin once enough is buffered; STATE_READY
        // then lowers the overlay.
        exoPlayer?.prepare()
        exoPlayer?.play()
    }

    override fun play() {
        exoPlayer?.play()
    }

    override fun pause() {
        exoPlayer?.pause()
    }

    override fun stop() {
        blackOverlay?.visibility = View.VISIBLE
        exoPlayer?.stop()
    }

    override fun seekTo(positionMs: Long) {
        exoPlayer?.seekTo(positionMs)
    }

    override fun getCurrentPosition(): Long = exoPlayer?.currentPosition ?: 0L

    /**
     * Passes ExoPlayer's value through, which can be C.TIME_UNSET when the length is unknown. It
     * returns 0 only when there is no player.
     */
    override fun getDuration(): Long = exoPlayer?.duration ?: 0L

    override fun isPlaying(): Boolean = exoPlayer?.isPlaying == true

    /**
     * The requested mode is ignored; the view is always reset to fill its parent, centred, with
     * aspect-fit scaling.
     */
    override fun setResizeMode(mode: Int) {
        playerView?.let { view ->
            val params = view.layoutParams
            (params as? FrameLayout.LayoutParams)?.gravity = Gravity.CENTER
            params.width = FrameLayout.LayoutParams.MATCH_PARENT
            params.height = FrameLayout.LayoutParams.MATCH_PARENT
            view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            view.layoutParams = params
            view.requestLayout()
            view.invalidate()
        }
    }

    override fun setOnEngineStateListener(listener: BaseStreamingEngine.EngineStateListener) {
        stateListener = listener
    }

    /**
     * Detaches the view before releasing the player, then removes both views from their parent and
     * clears every reference. Later calls do nothing.
     */
    override fun release() {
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
}
