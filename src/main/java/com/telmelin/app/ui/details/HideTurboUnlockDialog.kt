/*
 * Callback object that hides the TURBO unlock dialog by setting its shared Compose state flag to
 * false.
 */
package com.telmelin.app.ui.details

import androidx.compose.runtime.MutableState

/** Closes the TURBO unlock dialog. */
internal class HideTurboUnlockDialog(
    private val showTurboUnlockDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showTurboUnlockDialog.value = false
    }
}
