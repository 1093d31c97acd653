package com.telmelin.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.telmelin.app.ui.theme.textMuted

/** Centered example referral code text. */
val ReferralCodeExample: @Composable () -> Unit = {
    Text(
        text = "e.g. NX7K29",
        modifier = Modifier.fillMaxWidth(),
        color = textMuted,
        textAlign = TextAlign.Center
    )
}
