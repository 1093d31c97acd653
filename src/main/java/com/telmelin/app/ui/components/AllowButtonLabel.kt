package com.telmelin.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telmelin.app.ui.theme.bgDark

/** Label content for the "Allow ⚡" button. */
val AllowButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Allow ⚡",
        color = bgDark,
        fontSize = 13.5.sp,
        fontWeight = FontWeight.Bold
    )
}
