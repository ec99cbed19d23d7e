package com.pelvavex.movies

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.urlHost

internal suspend fun MoviesPlayerActivity.resolvePrivacyUrl(originalUrl: String, callback: (String) -> Unit) {
    try {
        val uri = Uri.parse(originalUrl)
        // Host-less and https URLs (whose certificate names the host) pass through unchanged.
        val host = uri.host?.takeIf { uri.scheme != "https" } ?: return withContext(Dispatchers.Main) { callback(originalUrl) }

        if (dnsCache.containsKey(host)) {
            val ip = dnsCache[host]!!
            val replaced = originalUrl.replaceFirst(host, ip)
            withContext(Dispatchers.Main) { callback(replaced) }
            return
        }

        val addresses = dnsResolver.lookup(host)
        if (addresses.isNotEmpty()) {
            // Only the first address is used and cached, an IPv6 one in brackets; a null one keeps
            // the host name.
            val ip = addresses[0].urlHost() ?: host
            dnsCache[host] = ip
            val replaced = originalUrl.replaceFirst(host, ip)
            withContext(Dispatchers.Main) { callback(replaced) }
        } else {
            withContext(Dispatchers.Main) { callback(originalUrl) }
        }
    } catch (e: Exception) {
        // Any failure yields the original URL, again delivered on Main.
        withContext(Dispatchers.Main) { callback(originalUrl) }
    }
}
