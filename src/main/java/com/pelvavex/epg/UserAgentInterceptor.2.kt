package com.pelvavex.epg

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Every request leaves with this fixed User-Agent, replacing any existing value.
 */
class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestWithUA = originalRequest.newBuilder()
            .header("User-Agent", "TVPlusPro")
            .build()
        return chain.proceed(requestWithUA)
    }
}
