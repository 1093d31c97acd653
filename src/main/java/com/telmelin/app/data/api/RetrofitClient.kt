/*
 * Builds one shared OkHttp client and the Retrofit ApiService on top of it, both created lazily on
 * first use. Every request passes through an interceptor that sets fixed User-Agent and Accept
 * headers and adds device headers. Those device values are read from AppAnalyticsManager at send
 * time and each is cleaned by safeHeader.
 */
package com.telmelin.app.data.api

import com.telmelin.app.data.analytics.AppAnalyticsManager
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {
    const val BASE_URL = "https://backend.example/"

    val okHttpClient: OkHttpClient by lazy {
        // Each timeout applies to its own phase: 20 s to connect, 25 s between reads and 20 s
        // between writes.
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("User-Agent", "StreamfitMobile/1.0.8 (Android)")
                    .header("Accept", "application/json")
                    .apply {
                        // Device headers sent with every request
                        safeHeader(this, "X-App-Device-Id", AppAnalyticsManager.cachedDeviceId)
                        // Values are read on each request rather than when the client is built, so
                        // a device id cached later is picked up, and a null or blank value just
                        // leaves its header out.
                        safeHeader(this, "X-App-Model", AppAnalyticsManager.getDeviceModel())
                        safeHeader(this, "X-App-OS", AppAnalyticsManager.getOsVersion())
                        safeHeader(this, "X-App-Version", AppAnalyticsManager.getAppVersion())
                    }
                    .build()
                chain.proceed(request)
            }
            .build()
    }

    /**
     * Gson maps response JSON onto the model classes, and the relative paths in ApiService resolve
     * against BASE_URL, which Retrofit requires to end in a slash.
     */
    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /** Adds the header with only printable ASCII (U+0020–U+007E) kept; skipped when nothing is left. */
    internal fun safeHeader(builder: Request.Builder, name: String, value: String?) {
        if (value.isNullOrBlank()) return
        // Any exception while filtering or setting the header leaves the request without that
        // header instead of failing it.
        try {
            // Control characters and all non-ASCII code points are dropped before trimming, so
            // "Café X\n" becomes "Caf X".
            val ascii = value.filter { it.code >= 0x20 && it.code < 0x7F }.trim()
            if (ascii.isNotEmpty()) builder.header(name, ascii)
        } catch (_: Exception) { /* skip */ }
    }
}
