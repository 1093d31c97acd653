/*
 * Composable text label for one dub option in a language list, shown in accent colour and bold
 * when that dub is the active one.
 */
package com.telmelin.app.ui.player

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.textPrimary

internal class DubLanguageLabel(
    private val dub: DubInfo,
    private val isDubActive: Boolean
) {
    @Composable
    operator fun invoke() {
        Text(
            text = dub.name.ifBlank { dub.language },
            color = if (isDubActive) accentEmerald else textPrimary,
            fontSize = 12.sp,
            fontWeight = if (isDubActive) FontWeight.Bold else FontWeight.Normal
        )
    }
}
