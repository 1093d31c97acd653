/*
 * Builds the language dropdown's body with one menu item per dub in the subject detail. Each item
 * takes its label from DubLabel and its click from SelectDubAction, so a pick closes the menu and
 * reports the dub.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.SubjectDetail

internal class DubMenuContent(
    private val detail: SubjectDetail?,
    private val onSwitchDub: (DubInfo) -> Unit,
    private val selectedDub: DubInfo?,
    private val landscapeLangDropdownOpen: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // A null detail or a null dub list gives an empty menu.
        detail?.dubs?.forEach { dub ->
            DropdownMenuItem(
                text = DubLabel(dub, selectedDub),
                onClick = remember(onSwitchDub, dub) {
                    SelectDubAction(onSwitchDub, dub, landscapeLangDropdownOpen)
                }
            )
        }
    }
}
