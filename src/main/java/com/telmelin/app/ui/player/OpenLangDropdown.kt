/*
 * Click callback that opens the landscape language dropdown by writing true to its shared state.
 */
package com.telmelin.app.ui.player

import androidx.compose.runtime.MutableState

internal class OpenLangDropdown(
    private val landscapeLangDropdownOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        landscapeLangDropdownOpen.value = true
    }
}
