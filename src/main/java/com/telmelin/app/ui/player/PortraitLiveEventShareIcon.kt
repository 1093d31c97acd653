/*
 * Shows a white share icon at 15 dp for the portrait player. The icon only draws; it reacts to
 * nothing.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object PortraitLiveEventShareIcon {
    @Composable
    fun invoke() {
        // The "Share" description lets accessibility services name this icon, since the icon has
        // no visible caption.
        Icon(
            Icons.Default.Share, contentDescription = "Share", modifier = Modifier.size(15.dp),
            tint = Color.White
        )
    }

}
