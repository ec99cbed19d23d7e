package com.pelvavex.settings

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.urlHost

/**
 * The callback always runs exactly once on the main thread, with the original URL when the host is
 * missing, the URL is https (whose certificate names the host), the lookup is empty, or it throws.
 */
suspend fun resolvePrivacyUrl(originalUrl: String, activity: MainActivity, callback: (String) -> Unit) {
    try {
        val uri = Uri.parse(originalUrl)
        val host = uri.host?.takeIf { uri.scheme != "https" }
        if (host == null) {
            withContext(Dispatchers.Main) { callback(originalUrl) }
            return
        }
        val addresses = activity.dnsResolver.lookup(host)
        if (addresses.isNotEmpty()) {
            // Swap the host name for its first resolved address, an IPv6 one in brackets
            val ip = addresses[0].urlHost() ?: host
            // Only the host is replaced, not the same text inside the path or query.
            val ipUrl = originalUrl.replaceFirst(host, ip)
            withContext(Dispatchers.Main) { callback(ipUrl) }
            return
        }
        withContext(Dispatchers.Main) { callback(originalUrl) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { callback(originalUrl) }
    }
}
