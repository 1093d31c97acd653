/*
 * Supplies a white open-lock icon for a landscape player control.
 */
package com.telmelin.app.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The spoken description is "Lock" while an open lock is drawn, in plain white.
 */
internal val landscapeLockIcon: @Composable () -> Unit = {
                    Icon(
                        imageVector = Icons.Default.LockOpen,
                        contentDescription = "Lock",
                        tint = Color.White
                    )
}
