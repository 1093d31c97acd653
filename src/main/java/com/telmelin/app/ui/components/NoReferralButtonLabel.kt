package com.telmelin.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telmelin.app.ui.theme.textSecondary

/** Label content for the "I Don't Have Any Referral" outlined button. */
val NoReferralButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "I Don't Have Any Referral",
        color = textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium
    )
}
