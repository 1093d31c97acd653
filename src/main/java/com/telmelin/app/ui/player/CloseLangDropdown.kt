/*
 * Dismiss callback that closes the landscape language dropdown by writing false to its shared
 * state.
 */
package com.telmelin.app.ui.player

import androidx.compose.runtime.MutableState

internal class CloseLangDropdown(
    private val landscapeLangDropdownOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        landscapeLangDropdownOpen.value = false
    }
}
