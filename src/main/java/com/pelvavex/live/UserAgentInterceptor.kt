/*
 * OkHttp interceptor that replaces each request's User-Agent header with TVPlusPro before passing
 * it down the chain.
 */
package com.pelvavex.live

import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequest = chain.request().newBuilder()
            .header("User-Agent", "TVPlusPro")
            .build()
        return chain.proceed(newRequest)
    }
}
