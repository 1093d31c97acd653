/*
 * Click handler that hides the update dialog unless info.mustUpdate is true, in which case
 * invoking it does nothing.
 */
package com.telmelin.app

import androidx.compose.runtime.MutableState

import com.telmelin.app.data.model.AppVersionInfo

class DismissOptionalUpdate(
    private val info: AppVersionInfo,
    private val showUpdateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!info.mustUpdate) {
            showUpdateDialog.value = false
        }
    }
}
