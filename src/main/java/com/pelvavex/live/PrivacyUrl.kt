package com.pelvavex.live

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.urlHost

/** Resolves the URL's host (using the activity's DNS cache) and hands the rewritten URL to [callback] on the main thread. */
suspend fun getPrivacyUrl(activity: LivePlayerActivity, originalUrl: String, callback: (String) -> Unit) = try {
    // A URL without a host, or over https (whose certificate names the host), is passed on unchanged.
    val host = Uri.parse(originalUrl).let { uri -> uri.host?.takeIf { uri.scheme != "https" } }
    if (host == null) withContext(Dispatchers.Main) { callback(originalUrl) }
    else if (activity.dnsCache.containsKey(host)) withContext(Dispatchers.Main) { callback(originalUrl.replaceFirst(host, activity.dnsCache[host]!!)) }
    else {
        val addresses = activity.dnsResolver.lookup(host)
        if (addresses.isNotEmpty()) {
            // Only the first address is used and cached, an IPv6 one in brackets; a null address
            // caches the host name itself.
            val ip = addresses[0].urlHost() ?: host
            activity.dnsCache[host] = ip
            // replaceFirst rewrites the host itself, not the same text in the path or query.
            withContext(Dispatchers.Main) { callback(originalUrl.replaceFirst(host, ip)) }
        } else withContext(Dispatchers.Main) { callback(originalUrl) }
    }
} catch (e: Exception) { withContext(Dispatchers.Main) { callback(originalUrl) } }
