/*
 * Draws the same white fullscreen icon with the same rotate-to-landscape description as
 * PortraitFullscreenIcon.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object PortraitFullscreenIcon20Dp {
    @Composable
    fun invoke() {
        // This is the only difference from PortraitFullscreenIcon: the icon is forced to 20 dp
        // rather than left at Icon's default sizing.
        Icon(
            Icons.Default.Fullscreen,
            contentDescription = "Rotate to Landscape",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

}
