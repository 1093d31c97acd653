/*
 * Renders a short label as centered, semibold, slightly translucent white text. The class has a
 * composable invoke, so an instance is called from any composable content slot, such as dialog
 * content.
 */
package com.telmelin.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ShareDialogPillContent(
    private val pill: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = pill,
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 6.dp),
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}
