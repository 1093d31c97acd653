/*
 * Fills the AI dub button's row with an icon and a label. Both take their look from the shared
 * SubtitleTtsManager state. While isEnabled is true, the icon and text turn accentEmerald and the
 * label names the target language. Otherwise both stay white with a plain label.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object PortraitAiDubButtonContent {
    // Content of the AI dub button; highlighted while dubbing is enabled
    @Composable
    fun RowScope.invoke() {
        // isEnabled is read separately for the tint, the text and the text colour. All three agree
        // only if the value stays the same within one composition.
        Icon(
            androidx.compose.material.icons.Icons.Default.RecordVoiceOver, contentDescription = "AI Dub", modifier = Modifier.size(14.dp),
            tint = if (com.telmelin.app.util.SubtitleTtsManager.isEnabled) com.telmelin.app.ui.theme.accentEmerald else Color.White
        )
        Spacer(Modifier.width(3.dp))
        // The enabled label is built from targetLanguage uppercased. For example, a targetLanguage
        // of "es" gives "AI Dub: ES", and an empty string gives "AI Dub: ".
        Text(
            text = if (com.telmelin.app.util.SubtitleTtsManager.isEnabled) "AI Dub: ${com.telmelin.app.util.SubtitleTtsManager.targetLanguage.uppercase()}" else "AI Dub",
            color = if (com.telmelin.app.util.SubtitleTtsManager.isEnabled) com.telmelin.app.ui.theme.accentEmerald else Color.White,
            fontSize = 10.5.sp, fontWeight = FontWeight.Bold
        )
    }

}
