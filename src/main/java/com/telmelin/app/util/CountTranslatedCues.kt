/*
 * Recomputes pretranslatedCount as the number of cues whose translated text is not blank.
 */
package com.telmelin.app.util

internal fun SubtitleTtsManager.countTranslatedCues() {
    pretranslatedCount = cues.count { it.translatedText.isNotBlank() }
}
