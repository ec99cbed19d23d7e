package com.pelvavex.settings

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.dnsoverhttps.DnsOverHttps
import java.io.InputStream
import java.net.InetAddress
import java.util.concurrent.TimeUnit

// Custom Glide module for TVPlus:
// - Sends a custom User-Agent header on all network requests.
// - When privacy mode is enabled, routes DNS queries through Cloudflare DNS-over-HTTPS.
@GlideModule
class TVPlusGlideModule : AppGlideModule() {

    @Suppress("UNUSED_PARAMETER")
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // Read only here, so the client keeps whatever value is stored when this runs. Only the
        // exact string "yes" enables privacy mode, and a missing key counts as "no".
        val prefs = context.getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
        val isPrivacyModeEnabled = prefs.getString("PRIVACY_MODE_ENABLED", "no") == "yes"

        val okHttpClientBuilder = OkHttpClient.Builder().apply {
            // Both limits are 30 seconds and apply to image connections only; the bootstrap client
            // below keeps OkHttp's defaults.
            connectTimeout(30, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            // Network-level interceptor applied to actual HTTP connections
            addNetworkInterceptor(object : Interceptor {
                // A network interceptor runs on every network hop, including redirects and
                // retries, and after OkHttp adds its own default User-Agent, so this value
                // replaces it.
                override fun intercept(chain: Interceptor.Chain): Response {
                    val originalRequest = chain.request()
                    val newRequest = originalRequest.newBuilder()
                        .header("User-Agent", "TVPlusPro")
                        .build()
                    return chain.proceed(newRequest)
                }
            })
        }

        // Route all image DNS queries through Cloudflare DNS-over-HTTPS when privacy mode is on.
        // The bootstrap hosts 1.1.1.1 / 1.0.0.1 resolve the DoH endpoint itself, avoiding a
        // circular lookup.
        if (isPrivacyModeEnabled) {
            // An application interceptor runs once per DoH query; these requests go to the DoH
            // endpoint, not to image hosts.
            val bootstrapClient = OkHttpClient.Builder().addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain.request().newBuilder()
                        .header("User-Agent", "TVPlusPro")
                        .build()
                    return chain.proceed(request)
                }
            }).build()
            val dnsOverHttps = DnsOverHttps.Builder()
                .client(bootstrapClient)
                .url("https://cloudflare-dns.com/dns-query".toHttpUrl())
                .bootstrapDnsHosts(
                    InetAddress.getByName("1.1.1.1"),
                    InetAddress.getByName("1.0.0.1"),
                )
                .build()
            // This replaces the resolver for every image connection, and no system-DNS fallback is
            // set up here.
            okHttpClientBuilder.dns(dnsOverHttps)
        }

        // Built after the optional dns step, so the DoH resolver is part of the registered client.
        registry.replace(
            GlideUrl::class.java, InputStream::class.java,
            OkHttpUrlLoader.Factory(okHttpClientBuilder.build())
        )
    }

    // Disable manifest-based module discovery - use only this explicitly defined module
    override fun isManifestParsingEnabled(): Boolean = false
}
