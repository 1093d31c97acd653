/*
 * Opens the dub dropdown by setting its shared expanded flag to true.
 */
package com.telmelin.app.ui.details

import androidx.compose.runtime.MutableState

class OpenDubDropdownAction(
    private val dubDropdownExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dubDropdownExpanded.value = true
    }
}
