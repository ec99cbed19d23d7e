package com.pelvavex.epg

import okhttp3.Interceptor
import okhttp3.Response

// Añade el User-Agent a cada petición HTTP que pasa por el cliente
class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any User-Agent already on the request, so every call sends exactly
        // this value.
        val request = chain.request().newBuilder()
            .header("User-Agent", "TVPlusPro")
            .build()
        return chain.proceed(request)
    }
}
