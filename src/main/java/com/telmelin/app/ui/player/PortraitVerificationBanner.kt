/*
 * Renders a fixed banner line whose arrows point down toward a verification area below. The text
 * is white, heavy weight and slightly letter-spaced.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object PortraitVerificationBanner {
    @Composable
    fun invoke() {
        // The padding sits inside the Text's bounds, so a background drawn by the parent also
        // covers 16 dp on each side and 7 dp above and below.
        Text(
            "↓  COMPLETE VERIFICATION BELOW  ↓",
            color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.Black,
            letterSpacing = 0.6.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 7.dp)
        )
    }

}
