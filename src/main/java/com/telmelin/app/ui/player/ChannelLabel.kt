/*
 * Composable text that shows a channel number as a bold cyan tag with light padding.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.ui.theme.accentCyan

private class ChannelLabel(
    private val channelNumber: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "CH %02d".format(channelNumber),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = accentCyan,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
