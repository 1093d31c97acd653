/*
 * Draws a bold white channel badge that shows the channel number with at least two digits.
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
internal fun ChannelLabel(num: Int) {
    // %02d zero-pads single digits, so 7 shows as CH 07 and 123 stays CH 123. String.format uses
    // the default locale.
    Text(
        text = "CH ${String.format("%02d", num)}",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.ExtraBold
    )
}
