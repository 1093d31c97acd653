/*
 * Selects a category after 120 ms, but only if focused when called.
 */
package com.telmelin.app.ui.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun selectCategoryAfterDelay(
    onUserInteracted: () -> Unit,
    category: String,
    isFocused: State<Boolean>,
    selectedCategory: MutableState<String>
) {
    // Focus is read once, so losing focus during the delay does not cancel the selection.
    if (isFocused.value) {
        onUserInteracted()
        delay(120)
        selectedCategory.value = category
    }
}
