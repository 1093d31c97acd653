/*
 * Opens the season dropdown by setting its shared expanded flag to true.
 */
package com.telmelin.app.ui.details

import androidx.compose.runtime.MutableState

class OpenSeasonDropdownAction(
    private val seasonDropdownExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        seasonDropdownExpanded.value = true
    }
}
