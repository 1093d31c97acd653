/*
 * Supplies a single icon-only composable for a landscape player control, drawn as a closed lock.
 */
package com.telmelin.app.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.telmelin.app.ui.theme.AccentEmerald

/**
 * The spoken description is "Unlock" while a closed lock is drawn, tinted AccentEmerald.
 */
internal val landscapeUnlockIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = "Unlock",
                tint = AccentEmerald
            )
}
