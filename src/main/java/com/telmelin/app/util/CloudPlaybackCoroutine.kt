/*
 * Fetches speech audio for one subtitle line and plays it through a MediaPlayer. The audio comes
 * from SubtitleTtsManager's cache file; when that file is missing or empty, the text is requested
 * from the primary TTS endpoint and then, failing that, the Google endpoint, and the response
 * bytes are written into the cache. Playback is set up on the main thread only if the file then
 * holds data and TTS is still enabled, and the new player replaces SubtitleTtsManager.cloudPlayer.
 * Every path ends either in playback, whose completion or error calls handleDialogueCompleted, or
 * in clearing isSpeakingCurrently and restoring the volume.
 */
package com.telmelin.app.util

import android.media.AudioAttributes
import android.media.MediaPlayer
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun executeCloudPlaybackCoroutine(
    text: String, lang: String, speed: Float
) {
    try {
        val file = SubtitleTtsManager.getCachedAudioFile(text, lang)
        // A zero-length file counts as a miss, so an empty cache entry is fetched again rather
        // than played.
        if (!file.exists() || file.length() <= 0L) {
            // Encoded once and shared by both requests, so characters such as & or spaces in the
            // subtitle cannot break the query string.
            val encodedText = URLEncoder.encode(text, "UTF-8")
            // Set only when the primary service returned a non-empty body that was written to the
            // file, and it decides whether the fallback runs.
            var success = false
            try {
                val primaryUrl = "https://backend.example/api/tts?lang=$lang&text=$encodedText"
                val req = Request.Builder().url(primaryUrl).build()
                val resp = SubtitleTtsManager.httpClient.newCall(req).execute()
                if (resp.isSuccessful) {
                    val bytes = resp.body?.bytes()
                    // The body is read fully before the response is closed, so the bytes remain
                    // usable afterwards.
                    resp.close()
                    if (bytes != null && bytes.isNotEmpty()) {
                        file.writeBytes(bytes)
                        success = true
                    }
                } else {
                    resp.close()
                }
            } catch (e: Exception) {}

            // Fall back to Google Translate TTS when the primary service gave no audio
            if (!success) {
                try {
                    val googleUrl = "https://translate.google.com/translate_tts?ie=UTF-8&tl=$lang&client=tw-ob&q=$encodedText"
                    val req = Request.Builder().url(googleUrl)
                        .header("User-Agent", "Mozilla/5.0").build()
                    val resp = SubtitleTtsManager.httpClient.newCall(req).execute()
                    if (resp.isSuccessful) {
                        val bytes = resp.body?.bytes()
                        resp.close()
                        if (bytes != null && bytes.isNotEmpty()) {
                            file.writeBytes(bytes)
                        }
                    } else {
                        resp.close()
                    }
                } catch (ex: Exception) {}
            }
        }

        // Checked again after the download because both requests may have failed or returned
        // nothing, and the file contents are the only sign that the fallback worked.
        if (file.exists() && file.length() > 0L) {
            withContext(Dispatchers.Main) {
                // TTS may have been switched off during the download, in which case the volume is
                // restored and nothing plays.
                if (!SubtitleTtsManager.isEnabled) {
                    SubtitleTtsManager.restoreVolume()
                    return@withContext
                }
                try {
                    // Releasing the previous player first keeps at most one cloud utterance
                    // playing.
                    SubtitleTtsManager.cloudPlayer?.release()
                    SubtitleTtsManager.cloudPlayer = null

                    // Stored at once, so a failure in the setup below releases it too.
                    val mediaPlayer = MediaPlayer().also { SubtitleTtsManager.cloudPlayer = it }
                    mediaPlayer.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
                    )
                    mediaPlayer.setDataSource(file.absolutePath)
                    mediaPlayer.setOnPreparedListener { mp ->
                        SubtitleTtsManager.isSpeakingCurrently = true
                        try {
                            // MALE lowers the pitch to 0.82, and any other gender raises it to
                            // 1.18.
                            val pitchValue = if (SubtitleTtsManager.voiceGender == VoiceGender.MALE) 0.82f else 1.18f
                            val params = mp.playbackParams
                            params.setPitch(pitchValue)
                            // Clamped to 0.85–1.65, so a requested speed of 2.0 plays at 1.65 and
                            // 0.5 plays at 0.85.
                            params.setSpeed(speed.coerceIn(0.85f, 1.65f))
                            mp.playbackParams = params
                        } catch (e: Exception) {}
                        mp.start()
                    }
                    mediaPlayer.setOnCompletionListener { mp ->
                        mp.release()
                        // The shared reference is cleared only if it still points at this player,
                        // so a newer player stored since then is kept.
                        if (SubtitleTtsManager.cloudPlayer == mp) {
                            SubtitleTtsManager.cloudPlayer = null
                        }
                        SubtitleTtsManager.handleDialogueCompleted()
                    }
                    mediaPlayer.setOnErrorListener { mp, _, _ ->
                        mp.release()
                        if (SubtitleTtsManager.cloudPlayer == mp) {
                            SubtitleTtsManager.cloudPlayer = null
                        }
                        SubtitleTtsManager.handleDialogueCompleted()
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // invoke the completion listener.
                        true
                    }
                    mediaPlayer.prepareAsync()
                } catch (e: Exception) {
                    // A setup failure leaves nothing playing, so the speaking flag is cleared
                    // here.
                    SubtitleTtsManager.cloudPlayer?.release()
                    SubtitleTtsManager.cloudPlayer = null
                    SubtitleTtsManager.isSpeakingCurrently = false
                    SubtitleTtsManager.restoreVolume()
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                SubtitleTtsManager.isSpeakingCurrently = false
                SubtitleTtsManager.restoreVolume()
            }
        }
    } catch (e: Exception) {
        // Any failure outside the inner handlers ends the same way as a missing file.
        withContext(Dispatchers.Main) {
            SubtitleTtsManager.isSpeakingCurrently = false
            SubtitleTtsManager.restoreVolume()
        }
    }
}
