package com.pelvavex.movies

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.urlHost

/**
 * Always reports exactly once, on the main thread. Any missing host, https URL (whose certificate
 * names the host), empty lookup or exception falls back to the unchanged original URL.
 */
suspend fun resolvePrivacyUrl(originalUrl: String, callback: (String) -> Unit) {
    try {
        val uri = Uri.parse(originalUrl)
        val host = uri.host?.takeIf { uri.scheme != "https" } ?: run {
            withContext(Dispatchers.Main) { callback(originalUrl) }
            return
        }

        val addresses = MoviesActivity.sharedDns.lookup(host)
        if (addresses.isNotEmpty()) {
            // Only the first looked-up address is used, an IPv6 one in brackets.
            val ip = addresses[0].urlHost() ?: host
            // Use the resolved address in place of the host name, not of the same text in the path
            // or query
            val optimizedUrl = originalUrl.replaceFirst(host, ip)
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
