package com.pelvavex.settings

import android.content.Context
import android.view.ViewGroup

interface BaseStreamingEngine {
    interface EngineStateListener {
        fun onReady()
        fun onBuffering()
        fun onVideoEnded()
        fun onError(errorMessage: String)
    }

    /**
     * Sets up the player inside the given container.
     */
    fun initialize(context: Context, container: ViewGroup)

    /**
     * Loads a stream, starting at startPositionMs.
     */
    fun loadStream(url: String, isLive: Boolean, startPositionMs: Long = 0L)

    fun play()
    fun pause()
    fun stop()

    /**
     * Registers the listener for engine state changes.
     */
    fun setOnEngineStateListener(listener: EngineStateListener)

    /**
     * Releases the player's resources.
     */
    fun release()

    /**
     * Sets how the video is scaled in its container.
     */
    fun setResizeMode(mode: Int)

    fun getCurrentPosition(): Long
    fun getDuration(): Long
    fun isPlaying(): Boolean
    fun seekTo(positionMs: Long)
}
