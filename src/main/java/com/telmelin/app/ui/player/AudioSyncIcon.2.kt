/*
 * Renders an 18 dp equalizer icon in the player controls, and its tint shows whether an audio sync
 * offset is in effect.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telmelin.app.ui.theme.accentEmerald

// File: `AudioSyncIcon.kt`

@Composable
private fun AudioSyncIcon(audioSyncOffsetMs: Long) {
    // Any nonzero offset, positive or negative (e.g. -40 or 120 ms), tints it accentEmerald. An
    // offset of exactly 0 leaves it white.
    Icon(
        imageVector = Icons.Default.GraphicEq,
        contentDescription = "Audio Sync",
        modifier = Modifier.size(18.dp),
        tint = if (audioSyncOffsetMs != 0L) accentEmerald else Color.White
    )
}
