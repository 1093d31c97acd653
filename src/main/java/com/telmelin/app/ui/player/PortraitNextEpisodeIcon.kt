/*
 * Draws the next-episode icon in the theme's accentEmerald instead of white.
 */
package com.telmelin.app.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telmelin.app.ui.theme.accentEmerald

object PortraitNextEpisodeIcon {
    @Composable
    fun invoke() {
        // No modifier is given, so the size follows Icon's default sizing.
        Icon(
            Icons.Default.SkipNext,
            contentDescription = "Next Episode",
            tint = accentEmerald
        )
    }

}
