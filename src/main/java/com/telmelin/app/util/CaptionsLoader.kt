/*
 * Downloads an SRT caption file and passes its text to SubtitleTtsManager.loadCaptions on the main
 * thread. Relative paths are resolved against the backend base address, unsuccessful responses are
 * closed and ignored, and exceptions are only printed.
 */
package com.telmelin.app.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun downloadCaptions(url: String) {
    try {
        val absoluteUrl = if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            // A leading slash is joined directly, so "/subs/a.srt" and "subs/a.srt" resolve to the
            // same absolute URL.
            if (url.startsWith("/")) {
                "https://backend.example$url"
            } else {
                "https://backend.example/$url"
            }
        }

        val request = Request.Builder().url(absoluteUrl)
            .header("User-Agent", "Mozilla/5.0").build()
        val response = SubtitleTtsManager.httpClient.newCall(request).execute()
        if (response.isSuccessful) {
            val srtContent = response.body?.string().orEmpty()
            response.close()
            withContext(Dispatchers.Main) {
                SubtitleTtsManager.loadCaptions(srtContent)
            }
        } else {
            response.close()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
