/*
 * Holds three top-level composable slots: a dimmed close icon, and two row-scoped contents
 * labelled reset and done. Being top-level values, each lambda is built once and reused.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * White at 0.7 alpha draws the close icon dimmed, at a fixed 20 dp.
 */
internal val lambda1: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close",
        modifier = Modifier.size(20.dp),
        tint = Color.White.copy(alpha = 0.7f)
    )
}

/**
 * The RowScope receiver fits a row-based content slot; a 6 dp spacer separates the 16 dp icon from
 * its fixed label.
 */
internal val lambda2: @Composable (RowScope.() -> Unit) = {
    Icon(
        imageVector = Icons.Default.RestartAlt,
        contentDescription = "Reset",
        modifier = Modifier.size(16.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = "Reset (0 ms)",
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Black is set explicitly, so the label ignores the slot's content color.
 */
internal val lambda3: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Done",
        color = Color.Black,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
