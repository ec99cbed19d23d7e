/*
 * Wraps an ExoPlayer behind the BaseStreamingEngine interface for series playback. initialize must
 * run first: it builds the player, a PlayerView without controls and a black overlay stacked above
 * it in the given container. Until then, the other calls do nothing, or return 0 or false, because
 * the player is null. loadStream shows the overlay and starts an HTTP-backed source. The overlay
 * hides when playback reaches READY and comes back on error or stop, and each state is passed on
 * to the registered listener. release tears down the player and both views and drops the listener,
 * so initialize is needed again before reuse.
 */
package com.pelvavex.series

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TrackSelectionDialogBuilder

import com.pelvavex.R
import com.pelvavex.settings.BaseStreamingEngine

import java.util.Collections


class ExoPlayerSeriesEngineImpl : BaseStreamingEngine {

    private var exoPlayer: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var blackOverlay: View? = null
    private var stateListener: BaseStreamingEngine.EngineStateListener? = null
    private var trackSelector: DefaultTrackSelector? = null

    @OptIn(UnstableApi::class) 
    override fun initialize(context: Context, container: ViewGroup) {
        // Removes the resolution cap and lets adaptive streams switch across MIME types and at
        // non-seamless points.
        trackSelector = DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    .setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
                    .setAllowVideoMixedMimeTypeAdaptiveness(true) 
                    .setAllowVideoNonSeamlessAdaptiveness(true) 
            )
        }

        val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
        // Because time is not prioritized over size, loading stops once the byte target is
        // reached, even below the 15 s minimum. Playback starts after 1.5 s is buffered, or after
        // 3 s following a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(allocator)
            .setTargetBufferBytes(33554432) 
            .setBufferDurationsMs(
                15_000, // minBufferMs
                30_000, // maxBufferMs
                1_500,  // bufferForPlaybackMs
                3_000   // bufferForPlaybackAfterRebufferMs
            )
            .setPrioritizeTimeOverSizeThresholds(false).build()

        // Filters the c2.mtk.hevc.decoder entry out of the decoder candidates
        val customCodecSelector = object : MediaCodecSelector {
            override fun getDecoderInfos(
                mimeType: String,
                requiresSecureDecoder: Boolean,
                requiresTunnelingDecoder: Boolean
            ): MutableList<MediaCodecInfo> {
                // Other candidates keep their order, so the next decoder in the list becomes the
                // first choice.
                val decoderInfos = MediaCodecUtil.getDecoderInfos(
                    mimeType, requiresSecureDecoder, requiresTunnelingDecoder
                ).toMutableList()

                decoderInfos.removeAll { info ->
                    info.name.equals("c2.mtk.hevc.decoder", ignoreCase = true)
                }

                return decoderInfos
            }
        }

        // Decoder fallback lets playback try the next candidate when a decoder fails to
        // initialize. Extension renderers are enabled alongside the platform ones.
        val renderersFactory = DefaultRenderersFactory(context)
            .setMediaCodecSelector(customCodecSelector)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)

        exoPlayer = ExoPlayer.Builder(context, renderersFactory)
            .setLoadControl(loadControl)
            .setTrackSelector(trackSelector!!)
            .build()

        playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                android.view.Gravity.CENTER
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

        container.addView(playerView)
        // The overlay is added after the player view so it draws on top and hides frames until the
        // player reports READY.
        container.addView(blackOverlay)

        exoPlayer?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> stateListener?.onBuffering()
                    Player.STATE_READY -> {
                        // Only READY removes the overlay, so buffering after a seek keeps the last
                        // frame visible rather than black.
                        blackOverlay?.visibility = View.GONE
                        stateListener?.onReady()
                    }
                    Player.STATE_ENDED -> stateListener?.onVideoEnded()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                blackOverlay?.visibility = View.VISIBLE 
                // Falls back to a string resource when the exception carries no message.
                stateListener?.onError(error.message ?: context.getString(R.string.error_vlc_encountered))
            }
        })
    }

    override fun loadStream(url: String, isLive: Boolean, startPositionMs: Long) {
        // The overlay is shown before the empty check, so an empty URL leaves the screen black and
        // the current media untouched.
        blackOverlay?.visibility = View.VISIBLE 

        if (url.isEmpty()) return

        val uri = Uri.parse(url)
        // The user agent is set both as the factory default and as a request property. Redirects
        // between http and https are followed, and connect and read calls time out after 30 s.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("TVPlusPro") 
            .setDefaultRequestProperties(Collections.singletonMap("User-Agent", "TVPlusPro")) 
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(30000)
            .setReadTimeoutMs(30000)

        val mediaSourceFactory = DefaultMediaSourceFactory(httpDataSourceFactory)

        val mediaItem = MediaItem.fromUri(uri)
        val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)

        exoPlayer?.let { player ->
            player.setMediaSource(mediaSource)
            // The seek happens before prepare, so a resumed episode starts at its saved point.
            // Live streams, and a start position of 0, use the default start.
            if (!isLive && startPositionMs > 0) {
                player.seekTo(startPositionMs)
            }
            player.prepare()
            player.play()
        }
    }

    override fun play() { exoPlayer?.play() }
    override fun pause() { exoPlayer?.pause() }
    override fun stop() { blackOverlay?.visibility = View.VISIBLE; exoPlayer?.stop() }
    override fun seekTo(positionMs: Long) { exoPlayer?.seekTo(positionMs) }

    /**
     * Returns 0 when there is no player. ExoPlayer reports C.TIME_UNSET as the duration while it
     * is unknown.
     */
    override fun getCurrentPosition(): Long = exoPlayer?.currentPosition ?: 0L
    override fun getDuration(): Long = exoPlayer?.duration ?: 0L

    override fun release() {
        // The view is detached before the player is released, so it stops drawing from a player
        // that is being freed.
        playerView?.player = null
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems() 
        exoPlayer?.release()
        exoPlayer = null
        // The parent is captured before the fields are cleared. Both views were added to the same
        // container in initialize.
        val parentGroup = playerView?.parent as? ViewGroup
        parentGroup?.removeView(playerView)
        parentGroup?.removeView(blackOverlay)
        playerView = null
        blackOverlay = null
        stateListener = null
    }

    @OptIn(UnstableApi::class)
    override fun setResizeMode(mode: Int) {
        // Does nothing before initialize or after release.
        val pv = playerView ?: return
        val ctx = pv.context ?: return

        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        // Real metrics give the full display size, including system bar areas, which the
        // fixed-ratio modes below rely on.
        wm.defaultDisplay.getRealMetrics(dm)
        val sw = dm.widthPixels
        val sh = dm.heightPixels

        val lp = pv.layoutParams
        (lp as? FrameLayout.LayoutParams)?.gravity = android.view.Gravity.CENTER
        // Scale is reset first so the zoom mode's enlargement does not carry over into other
        // modes.
        pv.scaleX = 1f
        pv.scaleY = 1f

        when (mode) {
            // 0: Fit to screen
            0 -> {
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT
                lp.height = FrameLayout.LayoutParams.MATCH_PARENT
                pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            // 1: Fill screen (Stretch)
            1 -> {
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT
                lp.height = FrameLayout.LayoutParams.MATCH_PARENT
                pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            // 2: Zoom in (Cropping center)
            2 -> {
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT
                lp.height = FrameLayout.LayoutParams.MATCH_PARENT
                pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                // Enlarges the view by 15% beyond RESIZE_MODE_ZOOM's own crop, so the edges fall
                // outside the container.
                pv.scaleX = 1.15f
                pv.scaleY = 1.15f
            }
            // 3: 16:9
            3 -> {
                // A 1920x1080 screen gives 1920*9/16 = 1080, which fits the height, so the box is
                // 1920x1080.
                val calcHeight = (sw * 9) / 16
                if (calcHeight <= sh) {
                    lp.width = sw
                    lp.height = calcHeight
                } else {
                    lp.width = (sh * 16) / 9
                    lp.height = sh
                }
                pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            // 4: 4:3
            4 -> {
                // On 1920x1080, 1920*3/4 = 1440 exceeds the height, so the box becomes 1080*4/3 =
                // 1440 wide by 1080 high.
                val calcHeight = (sw * 3) / 4
                if (calcHeight <= sh) {
                    lp.width = sw
                    lp.height = calcHeight
                } else {
                    lp.width = (sh * 4) / 3
                    lp.height = sh
                }
                pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            // 5: 16:10
            5 -> {
                // On 1920x1080, the height of 1200 does not fit, so the box becomes 1728x1080.
                val calcHeight = (sw * 10) / 16
                if (calcHeight <= sh) {
                    lp.width = sw
                    lp.height = calcHeight
                } else {
                    lp.width = (sh * 16) / 10
                    lp.height = sh
                }
                // FILL stretches the video to exactly the box computed above, forcing the chosen
                // ratio.
                pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            // default
            else -> {
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT
                lp.height = FrameLayout.LayoutParams.MATCH_PARENT
                pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        }

        // Reassigning the params and asking the parent for layout re-centres the resized view
        // within the container.
        pv.layoutParams = lp
        pv.requestLayout()
        pv.invalidate()
        (pv.parent as? View)?.requestLayout()
    }

    /**
     * Opens the track picker for audio only when a player exists. The user's choice is applied to
     * the player's track selection.
     */
    fun showAudioTracks(context: Context) {
        exoPlayer?.let { player ->
            val dialog = TrackSelectionDialogBuilder(
                context,
                context.getString(R.string.player_audio_label),
                player,
                C.TRACK_TYPE_AUDIO
            ).build()
            dialog.show()
        }
    }

    fun showSubtitleTracks(context: Context) {
        exoPlayer?.let { player ->
            val dialog = TrackSelectionDialogBuilder(
                context,
                context.getString(R.string.player_subtitle_label),
                player,
                C.TRACK_TYPE_TEXT
            ).build()
            dialog.show()
        }
    }

    /**
     * Only one listener is kept, so a new registration replaces the previous one.
     */
    override fun setOnEngineStateListener(listener: BaseStreamingEngine.EngineStateListener) { stateListener = listener }
    override fun isPlaying(): Boolean = exoPlayer?.isPlaying ?: false
}
