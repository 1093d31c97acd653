/*
 * Click handler for one entry in the dub language menu.
 */
package com.telmelin.app.ui.player

import androidx.compose.runtime.MutableState
import com.telmelin.app.data.model.DubInfo

internal class DubSwitchAction(
    private val onSwitchDub: (DubInfo) -> Unit,
    private val dub: DubInfo,
    private val langDropdownOpen: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // The dropdown state is cleared first, then the chosen dub is passed to onSwitchDub.
        langDropdownOpen.value = false
        onSwitchDub(dub)
    }
}
