/*
 * Passes originalUrl unchanged to the given callback, exactly like notifyOriginalUrl.
 */
package com.pelvavex.movies

internal fun notifyOriginalUrlFallback(callback: (String) -> Unit, originalUrl: String) {
    callback(originalUrl)
}
