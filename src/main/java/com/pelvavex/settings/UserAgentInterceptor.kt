/*
 * An OkHttp interceptor that only takes effect once it is registered on a client; it changes only
 * the headers and returns the downstream response as it is.
 */
package com.pelvavex.settings

import okhttp3.Interceptor
import okhttp3.Response

// Adds a fixed User-Agent header to every request
class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // header() replaces any existing User-Agent rather than adding a second one.
        val requestWithUserAgent = originalRequest.newBuilder()
            .header("User-Agent", "TVPlusPro")
            .build()
        return chain.proceed(requestWithUserAgent)
    }
}
