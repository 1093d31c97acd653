/*
 * Supplies the icon for a landscape player control whose tint reflects the subtitle text-to-speech
 * state.
 */
package com.telmelin.app.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.telmelin.app.ui.theme.AccentEmerald
import com.telmelin.app.util.SubtitleTtsManager

/**
 * Tint is picked on each composition from SubtitleTtsManager.isEnabled(): AccentEmerald when
 * enabled, otherwise white.
 */
internal val landscapeAiDubbingIcon: @Composable () -> Unit = {
                        Icon(
                            imageVector = Icons.Default.RecordVoiceOver,
                            contentDescription = "AI Dubbing / Translator",
                            tint = if (SubtitleTtsManager.isEnabled) AccentEmerald else Color.White
                        )
}
