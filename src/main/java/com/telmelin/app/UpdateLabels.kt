/*
 * The text pieces of the update card and dialog: the red badge, and the labels of the update,
 * browser, close and dismiss buttons.
 */
package com.telmelin.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.ui.theme.textSecondary

@Composable
fun UpdateBadgeContent() {
    Text(
        text = "UPDATE REQUIRED",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = Color(0xFFE50914),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Reads isDownloading here, so only the label recomposes when a download starts or ends. */
@Composable
fun RowScope.UpdateNowLabel(isDownloading: MutableState<Boolean>) {
    Text(
        text = if (isDownloading.value) "Downloading..." else "UPDATE NOW",
        color = Color.White,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
fun RowScope.OutlinedButtonLabel() {
    Text(text = "Download in Browser", color = Color.White, fontSize = 13.sp)
}

@Composable
fun RowScope.CloseButtonLabel() {
    Text(text = "Close", color = textSecondary, fontSize = 13.sp)
}

@Composable
fun RowScope.DismissButtonLabel() {
    Text(text = "Later", color = textSecondary)
}
