/*
 * Click callback that keeps one lead time value and passes it, with the shared state, to
 * setSelectedLeadTime.
 */
package com.telmelin.app.ui.player

import androidx.compose.runtime.MutableLongState

internal class SelectLeadTimeAction(
    val lead: Long,
    val selectedLeadTime: MutableLongState
) : () -> Unit {
    override fun invoke() {
        return setSelectedLeadTime(selectedLeadTime, lead)
    }
}
