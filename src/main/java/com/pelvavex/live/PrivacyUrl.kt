package com.pelvavex.live

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resolves the URL's host (using the activity's DNS cache) and hands the rewritten URL to [callback] on the main thread. */
suspend fun getPrivacyUrl(activity: LivePlayerActivity, originalUrl: String, callback: (String) -> Unit) = try {
    // A URL without a host is passed on unchanged.
    val host = Uri.parse(originalUrl).host
    if (host == null) withContext(Dispatchers.Main) { callback(originalUrl) }
    else if (activity.dnsCache.containsKey(host)) withContext(Dispatchers.Main) { callback(originalUrl.replace(host, activity.dnsCache[host]!!)) }
    else {
        val addresses = activity.dnsResolver.lookup(host)
        if (addresses.isNotEmpty()) {
            // Only the first address is used and cached; a null address caches the host name
            // itself.
            val ip = addresses[0].hostAddress ?: host
            activity.dnsCache[host] = ip
            // replace rewrites every occurrence of the host text in the URL.
            withContext(Dispatchers.Main) { callback(originalUrl.replace(host, ip)) }
        } else withContext(Dispatchers.Main) { callback(originalUrl) }
    }
} catch (e: Exception) { withContext(Dispatchers.Main) { callback(originalUrl) } }
