package com.pelvavex.series

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.urlHost

/**
 * Every path ends by calling callback on the main thread. A missing host, an https URL (whose
 * certificate names the host), an empty lookup or any exception passes the original URL through
 * unchanged.
 */
internal suspend fun SeriesActivity.resolvePrivacyUrl(originalUrl: String, callback: (String) -> Unit) {
    try {
        val uri = Uri.parse(originalUrl)
        val host = uri.host?.takeIf { uri.scheme != "https" } ?: run {
            withContext(Dispatchers.Main) { callback(originalUrl) }
            return
        }
        val addresses = SeriesActivity.sharedDns.lookup(host)
        if (addresses.isNotEmpty()) {
            // Swap the host name, not the same text in the path or query, for its first resolved
            // address, an IPv6 one in brackets
            val ip = addresses[0].urlHost() ?: host
            val resolvedUrl = originalUrl.replaceFirst(host, ip)
            withContext(Dispatchers.Main) { callback(resolvedUrl) }
        } else {
            withContext(Dispatchers.Main) { callback(originalUrl) }
        }
    } catch (_: Exception) {
        withContext(Dispatchers.Main) { callback(originalUrl) }
    }
}
