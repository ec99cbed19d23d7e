package com.pelvavex.movies

import kotlinx.coroutines.delay

/**
 * Wait a short debounce after an end-of-video event before attempting a silent reconnect.
 */
internal suspend fun MoviesPlayerActivity.reconnectAfterVideoEnded() {
    // Suspends for 500 ms without blocking the thread, then reconnects silently.
    delay(500)
    silentReconnect()
}
