/*
 * Wraps content in MaterialTheme with one fixed dark colour scheme built from the Color.kt
 * palette, so Material components take the emerald, cyan and gold accents and the dark surfaces
 * without per-call colours.
 */
package com.telmelin.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

private val StreamfitColors = darkColorScheme(
    primary = AccentEmerald,
    secondary = AccentCyan,
    tertiary = AccentGold,
    background = BgDark,
    surface = BgSurface,
    surfaceVariant = BgCard,
    onPrimary = BgDark,
    onSecondary = BgDark,
    onBackground = TextPrimary,
    onSurface = TextPrimary,
    onSurfaceVariant = TextSecondary,
)

@Composable
fun StreamfitTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = StreamfitColors, content = content)
}
