/*
 * Menu click callback that closes the language dropdown first and then passes the chosen dub to
 * the owner.
 */
package com.telmelin.app.ui.player

import androidx.compose.runtime.MutableState
import com.telmelin.app.data.model.DubInfo

internal class SelectDubAction(
    private val onSwitchDub: (DubInfo) -> Unit,
    private val dub: DubInfo,
    private val landscapeLangDropdownOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        landscapeLangDropdownOpen.value = false
        onSwitchDub(dub)
    }
}
