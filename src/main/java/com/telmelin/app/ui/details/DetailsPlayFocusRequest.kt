/*
 * Suspend action that, only on TV and only when a subject is present, waits 220 ms and then asks
 * the Play button's FocusRequester for focus.
 */
package com.telmelin.app.ui.details

import androidx.compose.ui.focus.FocusRequester
import com.telmelin.app.data.model.SubjectDetail
import kotlinx.coroutines.delay

internal class DetailsPlayFocusRequest(
    private val isTvDevice: Boolean,
    private val item: SubjectDetail?,
    private val playButtonFocusRequester: FocusRequester,
) {
    suspend operator fun invoke() {
        if (isTvDevice && item != null) {
            // On TV, move focus to the Play button after a short delay.
            delay(220)
            // Any exception from requestFocus is dropped, leaving focus where it was.
            try {
                playButtonFocusRequester.requestFocus()
            } catch (_: Exception) {}
        }
    }
}
