/*
 * Holds two fixed icon composables for the live events screen as object-level values, so each is
 * created once and the same instance can be passed wherever the screen needs that icon.
 */
package com.telmelin.app.ui.liveevents

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Stable references to the @Composable icon lambdas of the
 * live events screen that capture nothing.
 */
@Suppress("ObjectPropertiesAbuse", "MagicNumber")
object LiveEventsScreenIcons {

    /**
     * Gray close icon at the default icon size, labelled Close for accessibility.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            tint = Color.Gray
        )
    }

    /**
     * White refresh icon fixed at 20 dp, smaller than the default icon size.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Refresh",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }
}
