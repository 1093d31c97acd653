/*
 * Composable text for one dub entry in the language menu, drawn in bold emerald when it is the
 * selected dub.
 */
package com.telmelin.app.ui.player

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.textPrimary

internal class DubLabel(
    private val dub: DubInfo,
    private val selectedDub: DubInfo?
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Falls back to the language when the dub has no name
        val label = if (dub.name.isNotBlank()) dub.name else dub.language
        // Selection depends on DubInfo equality, so a null selectedDub highlights no entry.
        val isSelected = selectedDub == dub
        Text(
            text = label,
            color = if (isSelected) accentEmerald else textPrimary,
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
