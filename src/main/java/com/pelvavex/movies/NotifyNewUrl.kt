/*
 * Passes newUrl unchanged to the given callback and does nothing else.
 */
package com.pelvavex.movies

internal fun notifyNewUrl(callback: (String) -> Unit, newUrl: String) {
    callback(newUrl)
}
