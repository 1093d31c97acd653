/*
 * Writes the tapped row's index into shared Compose state, so readers recompose with the new
 * selection.
 */
package com.telmelin.app.ui.details

import androidx.compose.runtime.MutableState

// Marks the quality row at the given index as the selected one.
internal fun DownloadQualityItemClick(index: Int, selectedIndex: MutableState<Int>) {
    selectedIndex.value = index
}
