/*
 * Builds an OkHttpClient with a 12-second connect timeout and an 18-second read timeout when
 * invoked.
 */
package com.telmelin.app.util

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object HttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(18, TimeUnit.SECONDS)
            .build()
    }
}
