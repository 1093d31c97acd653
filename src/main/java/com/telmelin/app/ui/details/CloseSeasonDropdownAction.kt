/*
 * Closes the season dropdown by writing false into the shared expanded flag.
 */
package com.telmelin.app.ui.details

import androidx.compose.runtime.MutableState

class CloseSeasonDropdownAction(
    private val seasonDropdownExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        seasonDropdownExpanded.value = false
    }
}
