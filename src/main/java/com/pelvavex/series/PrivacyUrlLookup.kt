package com.pelvavex.series

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every path ends by calling callback on the main thread. A missing host, an empty lookup or any
 * exception passes the original URL through unchanged.
 */
internal suspend fun SeriesActivity.resolvePrivacyUrl(originalUrl: String, callback: (String) -> Unit) {
    try {
        val uri = Uri.parse(originalUrl)
        val host = uri.host ?: run {
            withContext(Dispatchers.Main) { callback(originalUrl) }
            return
        }
        val addresses = SeriesActivity.sharedDns.lookup(host)
        if (addresses.isNotEmpty()) {
            // Swap the host name for its first resolved address
            val ip = addresses[0].hostAddress ?: host
            val resolvedUrl = originalUrl.replace(host, ip)
            withContext(Dispatchers.Main) { callback(resolvedUrl) }
        } else {
            withContext(Dispatchers.Main) { callback(originalUrl) }
        }
    } catch (_: Exception) {
        withContext(Dispatchers.Main) { callback(originalUrl) }
    }
}
