/*
 * Forwards TextToSpeech progress to SubtitleTtsManager: start marks it as speaking, and both done
 * and error go to handleDialogueCompleted, which moves on to the queued cue.
 */
package com.telmelin.app.util

import android.speech.tts.UtteranceProgressListener

internal class SubtitleTtsUtteranceListener : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        SubtitleTtsManager.isSpeakingCurrently = true
    }

    override fun onDone(utteranceId: String?) {
        SubtitleTtsManager.handleDialogueCompleted()
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        SubtitleTtsManager.handleDialogueCompleted()
    }
}
