/*
 * Draws the inside of a download button as a black icon, a gap and a bold label. It is a RowScope
 * extension, so it must be called from a Row-like content lambda such as a button's.
 */
package com.telmelin.app.ui.details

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

import com.telmelin.app.data.model.StreamResource

@Composable
internal fun RowScope.DownloadButtonContent(selectedRes: StreamResource?) {
    // The content description gives screen readers a name for the icon.
    Icon(
        imageVector = Icons.Default.Download,
        contentDescription = "Download",
        modifier = Modifier.size(20.dp),
        tint = Color.Black
    )
    Spacer(modifier = Modifier.width(8.dp))
    // With a selection the label adds its size after a bullet, as "Download • " followed by
    // displaySize. With null it stays plain "Download".
    Text(
        text = if (selectedRes != null) "Download \u2022 ${selectedRes.displaySize}" else "Download",
        color = Color.Black,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
}
