/*
 * Supplies a white replay-ten icon for a landscape player control, labelled "Rewind".
 */
package com.telmelin.app.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Tint is fixed white, with no size modifier.
 */
internal val landscapeRewindIcon: @Composable () -> Unit = {
                    Icon(
                        imageVector = Icons.Default.Replay10,
                        contentDescription = "Rewind",
                        tint = Color.White
                    )
}
