/*
 * Renders one menu row per dub, labelled with its lanName, and highlights the currently selected
 * dub in the accent colour. Selection and the menu's open state live in caller-owned MutableState
 * objects, so a click here updates state shared with the opening and closing actions.
 */
package com.telmelin.app.ui.details

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.ui.theme.accentEmerald

class DubDropdownContent(
    private val dubs: List<DubInfo>,
    private val selectedDub: MutableState<DubInfo?>,
    private val dubDropdownExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The highlight uses equals on DubInfo, and each row's click lambda is remembered per dub
        // so it survives recomposition.
        dubs.forEach { dub ->
            DropdownMenuItem(
                text = { DubItemLabel(dub, selectedDub) },
                onClick = remember(dub) {
                    {
                        // Selecting first, then closing, leaves the new choice already stored when
                        // the menu disappears.
                        selectedDub.value = dub
                        dubDropdownExpanded.value = false
                    }
                }
            )
        }
    }
}

// One dub's name, in the accent colour while it is the selected dub.
@Composable
fun DubItemLabel(dub: DubInfo, selectedDub: MutableState<DubInfo?>) {
    Text(
        dub.lanName, 
        color = if (selectedDub.value == dub) accentEmerald else Color.White
    ) 
}
