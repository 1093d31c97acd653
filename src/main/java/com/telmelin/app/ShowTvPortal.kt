/*
 * Callback that sets the held TV portal visibility state to true.
 */
package com.telmelin.app

import androidx.compose.runtime.MutableState

class ShowTvPortal(private val showTvPortalState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setShowTvPortal(showTvPortalState, true)
}
