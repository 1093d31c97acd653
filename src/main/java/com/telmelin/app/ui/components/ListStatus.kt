/*
 * What a list shows in place of its items: a spinner while it loads, otherwise a centred message
 * (empty list, no results, failed load).
 */
package com.telmelin.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.ui.theme.AccentEmerald
import com.telmelin.app.ui.theme.TextSecondary

@Composable
fun ListStatus(message: String, isLoading: Boolean = false) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        if (isLoading) {
            CircularProgressIndicator(color = AccentEmerald)
        } else {
            Text(text = message, color = TextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}
