package com.pelvavex.live

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.urlHost

// Host'u paylaşılan DNS ile çözer ve URL'deki host'u IP adresiyle değiştirir; çözülemezse orijinal URL döner.
internal suspend fun privacyUrlLookup(
    originalUrl: String,
    callback: (String) -> Unit
) {
    try {
        val uri = Uri.parse(originalUrl)
        // Host-less and https URLs (whose certificate names the host) return unchanged.
        val host = uri.host?.takeIf { uri.scheme != "https" } ?: run {
            withContext(Dispatchers.Main) { callback(originalUrl) }
            return
        }

        val addresses = LiveActivity.sharedDns.lookup(host)
        if (addresses.isNotEmpty()) {
            // Only the first address is used, an IPv6 one in brackets; null keeps the original host.
            val ip = addresses[0].urlHost() ?: host
            val newUrl = originalUrl.replaceFirst(host, ip)
            withContext(Dispatchers.Main) {
                callback(newUrl)
            }
        } else {
            withContext(Dispatchers.Main) { callback(originalUrl) }
        }
    } catch (e: Exception) {
        // Failures still call back once on Main with the original URL.
        withContext(Dispatchers.Main) { callback(originalUrl) }
    }
}
