/*
 * Callback that sets the held app-share modal state to true when invoked.
 */
package com.telmelin.app

import androidx.compose.runtime.MutableState

class ShowAppShareModal(private val showAppShareModalState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setShowAppShareModal(showAppShareModalState, true)
}
