/*
 * Runs after an utterance ends: it clears the speaking flag, takes the single pending cue, and
 * either speaks it on the current player or restores the volume.
 */
package com.telmelin.app.util

internal suspend fun handleDialogueCompletedCoroutine() {
    SubtitleTtsManager.isSpeakingCurrently = false
    val pending = SubtitleTtsManager.pendingCueToSpeak
    // The pending cue is cleared even when it is not spoken, so a stale cue never plays later.
    SubtitleTtsManager.pendingCueToSpeak = null
    if (pending != null && SubtitleTtsManager.currentExoPlayerRef != null && SubtitleTtsManager.isEnabled) {
        val (cue, text) = pending
        val playerPos = SubtitleTtsManager.currentExoPlayerRef?.currentPosition ?: SubtitleTtsManager.lastPositionMs
        // Still speak the queued cue if playback is at most 3.5 s past its end
        if (playerPos <= cue.endMs + 3500L) {
            // For example, with cue.endMs 10000, positions up to 13500 still speak.
            SubtitleTtsManager.executePlayback(text, cue, SubtitleTtsManager.currentExoPlayerRef!!)
        } else {
            SubtitleTtsManager.restoreVolume()
        }
    } else {
        SubtitleTtsManager.restoreVolume()
    }
}
