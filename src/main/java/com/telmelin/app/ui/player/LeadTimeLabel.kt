/*
 * Renders the caption of a lead time option as bold 10sp text, padded 8dp horizontally and 4dp
 * vertically.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LeadTimeLabel(label: String, isSelected: Boolean) {
    // The text is black when the option is selected and white otherwise, so the background behind
    // it must contrast in both states.
    val labelColor = if (isSelected) Color.Black else Color.White
    val labelModifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    Text(
        text = label,
        modifier = labelModifier,
        color = labelColor,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}
