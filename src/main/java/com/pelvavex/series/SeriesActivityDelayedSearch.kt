/*
 * Applies a search query after an 800 ms cancellable delay.
 */
package com.pelvavex.series

import kotlinx.coroutines.delay

internal suspend fun SeriesActivity.applySearchQueryDelayed(query: String) {
    delay(800L)
    applySearchQuery(query)
}
