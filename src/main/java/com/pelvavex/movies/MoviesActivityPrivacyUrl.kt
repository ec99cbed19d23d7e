package com.pelvavex.movies

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Always reports exactly once, on the main thread. Any missing host, empty lookup or exception
 * falls back to the unchanged original URL.
 */
suspend fun resolvePrivacyUrl(originalUrl: String, callback: (String) -> Unit) {
    try {
        val uri = Uri.parse(originalUrl)
        val host = uri.host ?: run {
            withContext(Dispatchers.Main) { callback(originalUrl) }
            return
        }

        val addresses = MoviesActivity.sharedDns.lookup(host)
        if (addresses.isNotEmpty()) {
            // Only the first looked-up address is used.
            val ip = addresses[0].hostAddress ?: host
            // Use the resolved address in place of the host name
            val optimizedUrl = originalUrl.replace(host, ip)
            withContext(Dispatchers.Main) {
                callback(optimizedUrl)
            }
        } else {
            withContext(Dispatchers.Main) {
                callback(originalUrl)
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            callback(originalUrl)
        }
    }
}
