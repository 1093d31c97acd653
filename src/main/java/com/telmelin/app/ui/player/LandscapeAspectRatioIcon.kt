/*
 * Supplies a fixed white aspect-ratio icon for a landscape player control, with no size modifier.
 */
package com.telmelin.app.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Without a size modifier, the icon keeps Icon's default size.
 */
internal val landscapeAspectRatioIcon: @Composable () -> Unit = {
                    Icon(
                        imageVector = Icons.Default.AspectRatio,
                        contentDescription = "Fit/Zoom",
                        tint = Color.White
                    )
}
