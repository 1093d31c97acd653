/*
 * Composable icon for the play/pause button, drawn at 32dp in black.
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

internal class PlayPauseIcon(
    private val isPlaying: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
            contentDescription = "Play/Pause",
            Modifier.size(32.dp),
            Color.Black
        )
    }
}
