/*
 * No-argument callback that sets the shared share-dialog flag to true and never sets it back to
 * false.
 */
package com.telmelin.app.ui.explore

import androidx.compose.runtime.MutableState

internal class OpenShareDialogAction(
    private val showShareDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showShareDialog.value = true
    }
}
