/*
 * Closes the dub dropdown by setting its shared expanded flag to false.
 */
package com.telmelin.app.ui.details

import androidx.compose.runtime.MutableState

class CloseDubDropdownAction(
    private val dubDropdownExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dubDropdownExpanded.value = false
    }
}
