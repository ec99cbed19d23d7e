package com.pelvavex.series

import android.app.Activity
import android.net.Uri
import android.widget.Toast
import com.google.gson.reflect.TypeToken
import com.pelvavex.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.Response
import unnamed.lw0

class SeriesPlayerActivity : Activity() {

    private fun showPlaylistUnavailable() {
        Toast.makeText(this, getString(R.string.toast_playlist_not_available), Toast.LENGTH_LONG).show()
        showNoSignalWithUI()
    }

    private suspend fun reconnectAfterDelay() {
        delay(500)
        silentReconnect()
    }

    class UserAgentInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // header() replaces any User-Agent already on the request instead of adding a second
            // one.
            return chain.proceed(chain.request().newBuilder().header("User-Agent", "TVPlusPro").build())
        }
    }

    // Resolves the URL's host to an IP (cached) and hands the rewritten URL to the callback on the main thread;
    // falls back to the original URL when there is no host, no address or an error.
    fun getPrivacyUrl(originalUrl: String, callback: (String) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val uri = Uri.parse(originalUrl)
                val originalDomain = uri.host ?: run {
                    withContext(Dispatchers.Main) { callback(originalUrl) }
                    return@launch
                }

                if (dnsCache.containsKey(originalDomain)) {
                    val cachedIp = dnsCache[originalDomain]!!
                    val maskedUrl = lw0.o0(originalUrl, originalDomain, cachedIp)
                    withContext(Dispatchers.Main) { callback(maskedUrl) }
                    return@launch
                }

                val addresses = dnsResolver.lookup(originalDomain)
                if (addresses.isNotEmpty()) {
                    // When hostAddress is null the domain itself is cached, so later calls for
                    // that host skip the lookup and get it back unchanged.
                    val ip = addresses[0].hostAddress ?: originalDomain
                    dnsCache[originalDomain] = ip
                    val maskedUrl = lw0.o0(originalUrl, originalDomain, ip)
                    withContext(Dispatchers.Main) { callback(maskedUrl) }
                } else {
                    withContext(Dispatchers.Main) { callback(originalUrl) }
                }
            } catch (e: Exception) {
                // Any exception, including a failed lookup, still hands back the original URL, so
                // every path ends in a callback.
                withContext(Dispatchers.Main) { callback(originalUrl) }
            }
        }
    }

    /**
     * The anonymous TypeToken subclass keeps the generic list type that erasure would drop, so
     * Gson can rebuild a list of SeriesItem.
     */
    class CurrentFavsType : TypeToken<MutableList<SeriesItem>>()

    /**
     * Same captured type as CurrentFavsType.
     */
    class FavListType : TypeToken<MutableList<SeriesItem>>()
}
