/*
 * Keyboard action callback that clears focus through the given FocusManager; the action scope
 * argument is ignored.
 */
package com.telmelin.app.ui.explore

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager

internal class SearchClearFocusAction(
    private val focusManager: FocusManager,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        focusManager.clearFocus()
    }
}
