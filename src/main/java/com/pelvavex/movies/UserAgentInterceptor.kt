/*
 * Stamps a fixed User-Agent on every request passing through an OkHttp client, then continues the
 * chain.
 */
package com.pelvavex.movies

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any earlier User-Agent rather than adding a second.
        val request: Request = chain.request().newBuilder()
            .header("User-Agent", "TVPlusPro")
            .build()
        return chain.proceed(request)
    }
}
