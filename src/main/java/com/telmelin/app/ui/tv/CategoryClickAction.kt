/*
 * Click handler that selects its category, reports the interaction, then moves focus to the
 * channel list.
 */
package com.telmelin.app.ui.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

@Suppress("FunctionName")
internal class CategoryClickAction(
    private val category: String,
    private val onUserInteracted: () -> Unit,
    private val channelListFocusRequester: FocusRequester,
    private val selectedCategory: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = category
        onUserInteracted()
        // If the focus request fails, the exception is ignored and the category stays selected.
        try {
            channelListFocusRequester.requestFocus()
        } catch (_: Exception) {
        }
    }
}
