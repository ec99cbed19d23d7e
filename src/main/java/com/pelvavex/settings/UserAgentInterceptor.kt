package com.pelvavex.settings

import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // header() replaces any existing User-Agent, so every request sends TVPlusPro.
        val request = original.newBuilder()
            .header("User-Agent", "TVPlusPro")
            .build()
        return chain.proceed(request)
    }
}
