/*
 * Draws the portrait player's back control as a white left-arrow icon at a fixed 18 dp. It takes
 * no input, so the caller supplies any click handling around it.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object PortraitBackIcon {
    @Composable
    fun invoke() {
        // The "Back" description is the only label accessibility services can announce for this
        // icon.
        Icon(
            Icons.Default.ArrowBack, contentDescription = "Back", modifier = Modifier.size(18.dp),
            tint = Color.White
        )
    }

}
