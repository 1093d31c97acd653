/*
 * Click handler for a quality menu entry that closes the dropdown and passes the chosen
 * StreamResource on to onSwitchQuality.
 */
package com.telmelin.app.ui.player

import androidx.compose.runtime.MutableState
import com.telmelin.app.data.model.StreamResource

internal class QualitySwitchAction(
    private val onSwitchQuality: (StreamResource) -> Unit,
    private val res: StreamResource,
    private val qualityDropdownOpen: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        qualityDropdownOpen.value = false
        onSwitchQuality(res)
    }
}
