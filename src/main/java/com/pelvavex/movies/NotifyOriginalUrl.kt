/*
 * Passes originalUrl unchanged to the given callback and does nothing else.
 */
package com.pelvavex.movies

internal fun notifyOriginalUrl(callback: (String) -> Unit, originalUrl: String) {
    callback(originalUrl)
}
