/*
 * The spinner with a status line that both player layouts show while the stream buffers, and the
 * time texts their seek bars and buffer readouts print.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.ui.theme.accentEmerald

/**
 * compact draws a smaller spinner and text, for the landscape control layer.
 */
@Composable
fun PlayerBufferingIndicator(statusText: String, modifier: Modifier = Modifier, compact: Boolean = false) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp)
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(if (compact) 32.dp else 42.dp),
            color = accentEmerald,
            strokeWidth = 3.dp
        )
        if (statusText.isNotBlank()) {
            Text(
                text = statusText,
                color = Color.White,
                fontSize = if (compact) 11.sp else 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * "mm:ss", or "h:mm:ss" from one hour on; an unknown (negative) time reads "00:00".
 */
fun formatDuration(ms: Long): String {
    val totalSeconds = ms.coerceAtLeast(0L) / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%02d:%02d".format(minutes, seconds)
}

/**
 * Whole seconds buffered ahead of the playhead, such as "12s".
 */
fun formatBufferedAhead(ms: Long): String = "${ms.coerceAtLeast(0L) / 1000}s"
