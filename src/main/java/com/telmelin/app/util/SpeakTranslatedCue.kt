/*
 * Translates a cue's original text and stores the result on the cue. It then speaks it on the main
 * dispatcher only if lastSpokenCueId still matches, so translations that finish late stay silent.
 * Blank translations are neither stored nor spoken.
 */
package com.telmelin.app.util

import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SubtitleTtsManager.speakTranslatedCue(activeCue: SubtitleCue, exoPlayer: ExoPlayer) {
    val translated = translateText(activeCue.originalText, targetLanguage)
    if (translated.isNotBlank()) {
        activeCue.translatedText = translated
        withContext(Dispatchers.Main) {
            // Speak only if this cue is still the active one
            if (lastSpokenCueId == activeCue.id) {
                speakCue(translated, activeCue, exoPlayer)
            }
        }
    }
}
