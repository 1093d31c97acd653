/*
 * Requests focus 120 ms later, and only while visible.
 */
package com.telmelin.app.ui.tv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestFocusAfterDelay(
    isVisible: Boolean,
    initialFocusRequester: FocusRequester
) {
    if (!isVisible) return

    delay(120)
    // Any exception from requestFocus is ignored, so a failed request leaves focus as it was.
    try {
        initialFocusRequester.requestFocus()
    } catch (_: Exception) {
    }
}
