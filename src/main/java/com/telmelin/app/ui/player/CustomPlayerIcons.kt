/*
 * The player's drawn control icons (back, 10-second rewind and forward, fullscreen), taking the
 * size and colour from the call site.
 */
package com.telmelin.app.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Each icon here takes its modifier and colour straight from the caller with no defaults, so every
 * call site must pick the size and the tint.
 */
@Composable
fun CustomBackIcon(modifier: Modifier, color: Color) {
    // "Back" is the label accessibility services announce for this glyph.
    Icon(Icons.Default.ArrowBack, contentDescription = "Back", modifier = modifier, tint = color)
}

@Composable
fun CustomReplay10Icon(modifier: Modifier, color: Color) {
    // The Replay10 glyph is labelled "Rewind". This composable only draws it and does no seeking
    // itself.
    Icon(Icons.Default.Replay10, contentDescription = "Rewind", modifier = modifier, tint = color)
}

@Composable
fun CustomForward10Icon(modifier: Modifier, color: Color) {
    // The Forward10 glyph is labelled "Forward". As with rewind, any seek belongs to the caller's
    // click handler.
    Icon(Icons.Default.Forward10, contentDescription = "Forward", modifier = modifier, tint = color)
}

/**
 * Shows the exit glyph while already fullscreen.
 */
@Composable
fun CustomFullscreenIcon(modifier: Modifier, color: Color, isFullscreen: Boolean) {
    // The spoken label follows the same flag as the glyph: true gives "Exit Fullscreen", and false
    // gives "Rotate to Landscape".
    Icon(
        if (isFullscreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
        contentDescription = if (isFullscreen) "Exit Fullscreen" else "Rotate to Landscape",
        modifier = modifier,
        tint = color
    )
}
