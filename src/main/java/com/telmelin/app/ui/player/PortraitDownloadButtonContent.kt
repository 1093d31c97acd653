/*
 * Fills a download button's row with an emerald download icon, a small gap and a bold white label.
 * Placement follows the Row the caller opens.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telmelin.app.ui.theme.accentEmerald

object PortraitDownloadButtonContent {
    // Content of the download button
    @Composable
    fun RowScope.invoke() {
        // The icon's tint comes from the shared theme colour accentEmerald. The label stays white.
        Icon(
            Icons.Default.Download, contentDescription = "Download", modifier = Modifier.size(14.dp),
            tint = accentEmerald
        )
        // A 3 dp spacer keeps the 14 dp icon from touching the 10.5 sp label.
        Spacer(Modifier.width(3.dp))
        Text("Download", color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
    }

}
