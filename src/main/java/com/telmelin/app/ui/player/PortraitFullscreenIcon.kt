/*
 * Draws a white fullscreen icon labelled for rotating the player into landscape.
 */
package com.telmelin.app.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object PortraitFullscreenIcon {
    @Composable
    fun invoke() {
        // No size is set here, so the icon takes Icon's default sizing.
        Icon(
            Icons.Default.Fullscreen,
            contentDescription = "Rotate to Landscape",
            tint = Color.White
        )
    }

}
