/*
 * Start screen shown on phones while the app warms up: the brand name on the dark background,
 * then onTimeout after a short pause.
 */
package com.telmelin.app.ui.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telmelin.app.ui.theme.AccentEmerald
import com.telmelin.app.ui.theme.BgDark
import kotlinx.coroutines.delay

private const val SPLASH_DURATION_MS = 1500L

@Composable
fun SplashScreen(onTimeout: () -> Unit) {
    LaunchedEffect(Unit) {
        delay(SPLASH_DURATION_MS)
        onTimeout()
    }
    Box(modifier = Modifier.fillMaxSize().background(BgDark), contentAlignment = Alignment.Center) {
        Text("Streamfit", color = AccentEmerald, fontSize = 36.sp, fontWeight = FontWeight.Bold)
    }
}
