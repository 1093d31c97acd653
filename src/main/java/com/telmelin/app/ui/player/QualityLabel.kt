/*
 * Composable label for one stream quality option, emphasised when it is the quality that is
 * currently playing.
 */
package com.telmelin.app.ui.player

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.textPrimary

internal class QualityLabel(private val isCurrent: Boolean, private val label: String) {
    @Composable
    operator fun invoke() {
        Text(
            label,
            color = if (isCurrent) accentEmerald else textPrimary,
            fontSize = 12.5.sp,
            fontWeight = if (isCurrent) FontWeight.Black else FontWeight.SemiBold
        )
    }
}
