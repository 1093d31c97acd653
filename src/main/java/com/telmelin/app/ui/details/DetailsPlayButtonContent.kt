/*
 * Fills the Play button's row. While isResolvingStream is true it shows a small black spinner and
 * a fixed connecting message; otherwise it shows a play icon followed by buttonLabel. The
 * MutableState is read during composition, so the row recomposes when the flag changes, and the
 * code that resolves the stream only has to set the flag.
 */
package com.telmelin.app.ui.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DetailsPlayButtonContent(
    private val buttonLabel: String,
    private val isResolvingStream: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        if (isResolvingStream.value) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.Black, strokeWidth = 2.dp)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Connecting Server...", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        } else {
            // The "Play" content description lets accessibility services announce the icon
            // alongside the label.
            androidx.compose.material3.Icon(
                    imageVector = Icons.Default.PlayArrow, contentDescription = "Play",
                    modifier = Modifier.size(22.dp))
            Spacer(modifier = Modifier.width(6.dp))
            Text(buttonLabel, fontSize = 15.sp, fontWeight = FontWeight.Black)
        }
    }
}
