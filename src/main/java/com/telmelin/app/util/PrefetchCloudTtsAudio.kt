/*
 * Downloads spoken audio for a piece of text from the Google Translate speech endpoint, using the
 * manager's shared httpClient, and saves it to the given cache file. Non-success responses are
 * closed without writing anything, and exceptions are swallowed.
 */
package com.telmelin.app.util

import java.io.File
import java.net.URLEncoder

import okhttp3.Request

internal fun SubtitleTtsManager.prefetchCloudTtsAudio(text: String, lang: String, cacheFile: File) {
    try {
        val encoded = URLEncoder.encode(text, "UTF-8")
        val urlStr = "https://translate.google.com/translate_tts?ie=UTF-8&tl=$lang&client=tw-ob&q=$encoded"
        val request = Request.Builder()
            .url(urlStr)
            .header("User-Agent", "Mozilla/5.0")
            .build()
        // execute() blocks the calling thread until the response arrives.
        val response = httpClient.newCall(request).execute()
        if (response.isSuccessful) {
            val bytes = response.body?.bytes()
            response.close()
            // A missing or empty body is skipped so that no zero-length cache file is written.
            if (bytes != null && bytes.isNotEmpty()) {
                cacheFile.writeBytes(bytes)
            }
        } else {
            response.close()
        }
    } catch (e: Exception) {
        // Pre-fetch errors are ignored
    }
}
