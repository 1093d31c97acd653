/*
 * Text-change callback that writes each new query string straight into the shared MutableState,
 * replacing the old value.
 */
package com.telmelin.app.ui.explore

import androidx.compose.runtime.MutableState

internal class SearchQueryChange(
    private val searchQuery: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(query: String) {
        searchQuery.value = query
    }
}
