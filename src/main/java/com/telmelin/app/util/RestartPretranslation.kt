/*
 * Re-translates every subtitle cue, working outward from the playback position: first a batch of
 * up to 20 cues starting at the first cue that has not yet ended, then all later cues, then all
 * earlier ones. On the main dispatcher, it updates the progress count and status text after the
 * first batch, and again at the end, when it also clears the pretranslating flag.
 */
package com.telmelin.app.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SubtitleTtsManager.pretranslateFrom(currentPosMs: Long) {
    val currentCues = cues
    if (currentCues.isEmpty()) return
    
    // Find the active sequence index
    var startIndex = currentCues.indexOfFirst { it.endMs >= currentPosMs }
    // If every cue ended before currentPosMs, indexOfFirst returns -1, so translation starts from
    // the first cue.
    if (startIndex < 0) startIndex = 0
    
    // Translate the next 20 lines in one batch
    val chunkEnd = (startIndex + 20).coerceAtMost(currentCues.size)
    val burstList = currentCues.subList(startIndex, chunkEnd)
    translateCuesBatch(burstList, targetLanguage)
    
    withContext(Dispatchers.Main) {
        val count = currentCues.count { it.translatedText.isNotBlank() }
        pretranslatedCount = count
        statusMessage = "AI Dub Ready ($count/${currentCues.size} lines translated)"
    }

    // Translate remaining cues after chunkEnd
    if (chunkEnd < currentCues.size) {
        translateCuesInChunks(currentCues.subList(chunkEnd, currentCues.size), targetLanguage)
    }
    
    // Translate dialogues preceding startIndex
    if (startIndex > 0) {
        translateCuesInChunks(currentCues.subList(0, startIndex), targetLanguage)
    }
    
    withContext(Dispatchers.Main) {
        isPretranslating = false
        val count = currentCues.count { it.translatedText.isNotBlank() }
        pretranslatedCount = count
        statusMessage = "100% Dialogues Pre-translated into ${targetLanguage.uppercase()}"
    }
}
