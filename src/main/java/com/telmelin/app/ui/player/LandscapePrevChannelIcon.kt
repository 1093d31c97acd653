/*
 * Supplies a white skip-previous icon for a landscape player control, labelled for moving to the
 * previous channel.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The 30 dp size overrides Icon's default, so this icon draws larger than the unsized ones.
 */
internal val landscapePrevChannelIcon: @Composable () -> Unit = {
                    Icon(
                        imageVector = Icons.Default.SkipPrevious,
                        contentDescription = "Previous Channel",
                        modifier = Modifier.size(30.dp),
                        tint = Color.White
                    )
}
