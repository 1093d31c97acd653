/*
 * Draws a white forward-ten icon for the portrait player's skip-ahead control.
 */
package com.telmelin.app.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object PortraitForwardIcon {
    @Composable
    fun invoke() {
        // No size modifier is passed, so the icon falls back to Icon's default sizing.
        Icon(
            Icons.Default.Forward10,
            contentDescription = "Forward",
            tint = Color.White
        )
    }

}
