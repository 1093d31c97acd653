/*
 * Composable icon for the audio sync control, tinted to show whether a sync offset is active.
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

private class AudioSyncIcon(
    private val audioSyncOffsetMs: Long
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Default.GraphicEq,
            contentDescription = "Audio Sync",
            modifier = Modifier.size(18.dp),
            tint = if (audioSyncOffsetMs != 0L) accentEmerald else Color.White
        )
    }
}
