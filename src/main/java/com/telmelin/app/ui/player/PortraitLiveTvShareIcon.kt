/*
 * Draws, for the live TV header, the same 15 dp white share icon as PortraitLiveEventShareIcon.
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

object PortraitLiveTvShareIcon {
    @Composable
    fun invoke() {
        // "Share" is passed positionally into Icon's second parameter, contentDescription, so the
        // result matches the named-argument form.
        Icon(
            Icons.Default.Share, "Share", modifier = Modifier.size(15.dp),
            tint = Color.White
        )
    }

}
