/*
 * Composable slot content that shows the active live server's position as a small, bold, emerald
 * text badge.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.ui.theme.accentEmerald

internal class ServerLabel(
    private val currentServerIndex: Int,
    private val serverCount: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "⚡ Server ${currentServerIndex + 1}/$serverCount",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = accentEmerald,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
