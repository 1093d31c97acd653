/*
 * Supplies a fixed white picture-in-picture icon for a landscape player control.
 */
package com.telmelin.app.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The description "PiP" is what accessibility services announce for this icon.
 */
internal val landscapePipIcon: @Composable () -> Unit = {
                        Icon(
                            imageVector = Icons.Default.PictureInPictureAlt,
                            contentDescription = "PiP",
                            tint = Color.White
                        )
}
