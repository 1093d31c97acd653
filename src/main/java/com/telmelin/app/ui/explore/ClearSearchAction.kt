/*
 * No-argument callback that resets the shared query state to an empty string.
 */
package com.telmelin.app.ui.explore

import androidx.compose.runtime.MutableState

internal class ClearSearchAction(
    private val searchQuery: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        searchQuery.value = ""
    }
}
