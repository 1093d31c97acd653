/*
 * Builds the item lambda for a lazy list of category chips: each index looks up its category,
 * styles the chip by whether it equals the shared selected value, and writes that category back on
 * click, so the list recomposes with the new selection.
 */
package com.telmelin.app.ui.livetv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal fun CategoryChipItem(
    items: List<String>,
    selectedCategory: MutableState<String>
): @Composable (LazyItemScope.(Int) -> Unit) = { index ->
    val category = items[index]
    val isSelected = selectedCategory.value == category
    val emoji = when(category.lowercase()) {
        "all" -> "📺"
        "sports" -> "⚽"
        "movies", "movie" -> "🍿"
        "news" -> "📰"
        "kids" -> "🧸"
        "entertainment" -> "🎬"
        "india", "hindi" -> "🇮🇳"
        "bangla", "bengali" -> "🇧🇩"
        else -> "⚡"
    }
    val shape = RoundedCornerShape(14.dp)
    val chipColor = if (isSelected) Color(0xFFFF2A54).copy(alpha = 0.22f) else Color.White.copy(alpha = 0.04f)
    val border = BorderStroke(1.dp, if (isSelected) Color(0xFFFF2A54) else Color.White.copy(alpha = 0.1f))
    val clickAction = remember(category) { { selectedCategory.value = category } }
    Surface(modifier = Modifier.clickable(onClick = clickAction), shape = shape, color = chipColor, border = border) {
        CategoryChipContent(emoji, category, isSelected)
    }
}
