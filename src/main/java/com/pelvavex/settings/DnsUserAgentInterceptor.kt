/*
 * Rebuilds the outgoing request with a fixed User-Agent, replacing any existing one, then passes
 * it down the chain.
 */
package com.pelvavex.settings

import okhttp3.Interceptor
import okhttp3.Response

// Подставляет заголовок User-Agent в каждый запрос
class DnsUserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request().newBuilder().header("User-Agent", "TVPlusPro").build())
    }
}
