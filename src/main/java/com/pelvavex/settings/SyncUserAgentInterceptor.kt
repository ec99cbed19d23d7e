/*
 * Works like the DNS interceptor but is attached to the sync client; header replaces any
 * User-Agent already set.
 */
package com.pelvavex.settings

import okhttp3.Interceptor
import okhttp3.Response

// Подставляет заголовок User-Agent в каждый запрос
class SyncUserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request().newBuilder().header("User-Agent", "TVPlusPro").build())
    }
}
