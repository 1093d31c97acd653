/*
 * Callback that opens the download sheet by setting showDownloadSheet to true; nothing here closes
 * it.
 */
package com.telmelin.app.ui.details

import androidx.compose.runtime.MutableState

internal class DetailsDownloadSheetOpener(
    private val showDownloadSheet: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        showDownloadSheet.value = true
    }
}
