/*
 * Waits 800 ms before applying the query, and cancelling the coroutine during the wait drops that
 * query.
 */
package com.pelvavex.movies

import kotlinx.coroutines.delay

suspend fun MoviesActivity.searchAfterDelay(query: String) {
    delay(800)
    applyQuery(query)
}
