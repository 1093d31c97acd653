/*
 * Sets the player volume back to full after ducking, but only when no speech is active or pending.
 */
package com.telmelin.app.util

private fun SubtitleTtsManager.restoreVolume() {
    if (isSpeakingCurrently) return
    if (pendingCueToSpeak != null) return
    val player = currentExoPlayerRef
    if (player != null && isAudioDucked) {
        player.volume = 1.0f
        isAudioDucked = false
    }
}
