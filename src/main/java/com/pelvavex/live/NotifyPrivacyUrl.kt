/*
 * Passes newUrl straight to the callback and does nothing else.
 */
package com.pelvavex.live

fun notifyPrivacyUrl(callback: (String) -> Unit, newUrl: String) {
    callback(newUrl)
}
