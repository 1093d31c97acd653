/*
 * Draws one clickable tile in the language grid. The tile compares the shared selectedLang state
 * with lang.code to choose its highlight colors. A click passes the language and the state to
 * selectLanguage, and the label is drawn by LanguageTileContent.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.bgCard
import com.telmelin.app.util.SupportedLanguage

/**
 * Item of the language grid; highlights the selected language.
 */
@Composable
internal fun LanguageGridItem(lang: SupportedLanguage, selectedLang: MutableState<String>) {
    // Selection is an exact code match, so every tile whose code equals the stored value is
    // highlighted.
    val isSelected = selectedLang.value == lang.code
    val tileShape = RoundedCornerShape(10.dp)
    // A selected tile gets emerald at 18% alpha, and its border is solid emerald; an unselected
    // tile gets the card color and a white border at 8% alpha.
    val tileBackground = if (isSelected) accentEmerald.copy(alpha = 0.18f) else bgCard
    val tileBorder = BorderStroke(
        1.dp,
        if (isSelected) accentEmerald else Color.White.copy(alpha = 0.08f)
    )
    val modifier = Modifier.fillMaxWidth()
    // The callback is keyed only on lang, so a new selectedLang object passed with the same lang
    // keeps the earlier state captured.
    val clickAction = remember(lang) { { selectLanguage(lang, selectedLang) } }
    Surface(
        modifier = modifier.clickable(onClick = clickAction),
        shape = tileShape,
        color = tileBackground,
        border = tileBorder
    ) {
        LanguageTileContent(lang, isSelected)
    }
}
