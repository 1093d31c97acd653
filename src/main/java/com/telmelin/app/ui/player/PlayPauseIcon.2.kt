/*
 * Renders the 24 dp black play-control icon, and picks its glyph from the current playback state.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// File: `PlayPauseIcon.kt`

@Composable
private fun PlayPauseIcon(isPlaying: Boolean) {
    // The glyph shows what a tap would do: Pause while playing, PlayArrow while stopped. The
    // content description never changes.
    Icon(
        imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = "Play/Pause",
        modifier = Modifier.size(24.dp),
        tint = Color.Black
    )
}
