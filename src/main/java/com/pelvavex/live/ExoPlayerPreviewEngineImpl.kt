/*
 * Runs a single full-screen-style preview player inside a given container. initialize builds the
 * player, with media audio attributes and audio focus handling, and a transparent PlayerView
 * scaled to fill. Every other method works through the nullable fields and does nothing before
 * initialize or after release. Only the READY and BUFFERING states reach the listener; errors and
 * the end of the media are not reported.
 */
package com.pelvavex.live

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.pelvavex.settings.BaseStreamingEngine

@OptIn(UnstableApi::class)
class ExoPlayerPreviewEngineImpl : BaseStreamingEngine {
    private var exoPlayer: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var stateListener: BaseStreamingEngine.EngineStateListener? = null

    override fun initialize(context: Context, container: ViewGroup) {
        // When extension decoders are bundled, they are tried before the platform ones.
        val renderersFactory = DefaultRenderersFactory(context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

        // Connects and reads give up after 20 s; redirects may switch between http and https.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("TVPlusPro")
            .setDefaultRequestProperties(mapOf("User-Agent" to "TVPlusPro"))
            .setConnectTimeoutMs(20000)
            .setReadTimeoutMs(20000)
            .setAllowCrossProtocolRedirects(true)

        val mediaSourceFactory = DefaultMediaSourceFactory(httpDataSourceFactory)

        exoPlayer = ExoPlayer.Builder(context, renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .build().apply {
                // Full volume and no repeat, so a preview plays through once and stops at its end.
                volume = 1f
                repeatMode = Player.REPEAT_MODE_OFF

                // Atribut audio media; player ikut mengelola audio focus
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build()
                setAudioAttributes(audioAttributes, true)
            }

        playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            useController = false
            player = exoPlayer

            // Video mengisi penuh area preview
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL

            // A transparent background lets the container show through before the first frame.
            setBackgroundColor(Color.TRANSPARENT)
        }

        container.addView(playerView)

        // No onPlayerError override, so failures leave the listener in whatever state it last
        // heard.
        exoPlayer?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> stateListener?.onReady()
                    Player.STATE_BUFFERING -> stateListener?.onBuffering()
                }
            }
        })
    }

    /**
     * isLive and startPositionMs are not used; every stream starts at the default position. An
     * empty URL returns early and leaves the current stream playing.
     */
    override fun loadStream(url: String, isLive: Boolean, startPositionMs: Long) {
        if (url.isEmpty()) return
        // The previous item is stopped and cleared before the new one is set, so only one stream
        // is ever loaded.
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
        val item = MediaItem.fromUri(Uri.parse(url))
        exoPlayer?.setMediaItem(item)
        exoPlayer?.prepare()
        exoPlayer?.play()
    }

    override fun play() {
        exoPlayer?.play()
    }

    override fun pause() {
        exoPlayer?.pause()
    }

    /**
     * Clears the items as well, so play() has nothing to play until the next loadStream.
     */
    override fun stop() {
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
    }

    override fun seekTo(positionMs: Long) {
        exoPlayer?.seekTo(positionMs)
    }

    override fun getCurrentPosition(): Long = exoPlayer?.currentPosition ?: 0L

    override fun getDuration(): Long = exoPlayer?.duration ?: 0L

    override fun isPlaying(): Boolean = exoPlayer?.isPlaying == true

    /**
     * The requested mode is ignored and the view is always set to fill.
     */
    override fun setResizeMode(mode: Int) {
        // Mode yang diminta diabaikan; preview selalu fill
        playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
    }

    override fun setOnEngineStateListener(listener: BaseStreamingEngine.EngineStateListener) {
        stateListener = listener
    }

    /**
     * Detaches the view before releasing the player, then removes the view from its parent and
     * clears every reference.
     */
    override fun release() {
        playerView?.player = null
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
        exoPlayer?.release()
        exoPlayer = null

        val parent = playerView?.parent as? ViewGroup
        parent?.removeView(playerView)

        playerView = null
        stateListener = null
    }
}
