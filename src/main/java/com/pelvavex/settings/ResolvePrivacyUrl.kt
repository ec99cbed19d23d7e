package com.pelvavex.settings

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The callback always runs exactly once on the main thread, with the original URL when the host is
 * missing, the lookup is empty, or it throws.
 */
suspend fun resolvePrivacyUrl(originalUrl: String, activity: MainActivity, callback: (String) -> Unit) {
    try {
        val uri = Uri.parse(originalUrl)
        val host = uri.host
        if (host == null) {
            withContext(Dispatchers.Main) { callback(originalUrl) }
            return
        }
        val addresses = activity.dnsResolver.lookup(host)
        if (addresses.isNotEmpty()) {
            // Swap the host name for its first resolved address
            val ip = addresses[0].hostAddress ?: host
            // Every occurrence of the host text is replaced, including any inside the path or
            // query.
            val ipUrl = originalUrl.replace(host, ip)
            withContext(Dispatchers.Main) { callback(ipUrl) }
            return
        }
        withContext(Dispatchers.Main) { callback(originalUrl) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { callback(originalUrl) }
    }
}
