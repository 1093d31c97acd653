/*
 * Draws each category as a focusable, clickable row showing its channel count inside a lazy list,
 * for remote-control navigation. The builder is applied to a LazyListScope. It reads the shared
 * selectedCategory state and writes to it when a row gains focus or is clicked, so moving focus
 * alone changes the selection. The first row carries initialFocusRequester. A click hands focus to
 * channelListFocusRequester.
 */
package com.telmelin.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.ui.theme.AccentEmerald
import com.telmelin.app.ui.theme.TextMuted
import java.util.LinkedHashMap

internal class CategoryListBuilder(
    private val categories: List<String>,
    private val onUserInteracted: () -> Unit,
    private val selectedCategory: MutableState<String>,
    private val categoriesAndCounts: LinkedHashMap<String, Int>,
    private val initialFocusRequester: FocusRequester,
    private val channelListFocusRequester: FocusRequester
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // Keys combine index and name, so a list holding the same name twice, such as ["News",
        // "News"], still gets the distinct keys "cat_0_News" and "cat_1_News".
        scope.itemsIndexed(
            items = categories,
            key = { index, category -> "cat_${index}_$category" }
        ) { index, category ->
            val isSelected = category == selectedCategory.value
            // One source per row is shared by clickable and focusable below, so this focus state
            // tracks only this row.
            val interactionSource = remember { MutableInteractionSource() }
            val isFocused by interactionSource.collectIsFocusedAsState()
            
            // Moving focus onto a category selects it
            LaunchedEffect(isFocused) {
                // Losing focus leaves the selection unchanged, so the last focused category stays
                // selected after focus moves to the channel list.
                if (isFocused) {
                    onUserInteracted()
                    selectedCategory.value = category
                }
            }
            
            // Focus wins over selection: a row that is both focused and selected gets the solid
            // accent fill, not the translucent one.
            val rowBackground = when {
                isFocused -> AccentEmerald
                isSelected -> AccentEmerald.copy(alpha = 0.25f)
                else -> Color.White.copy(alpha = 0.05f)
            }
            
            val rowColor = when {
                isFocused -> Color(0xFF022C22)
                isSelected -> AccentEmerald
                else -> Color.White.copy(alpha = 0.9f)
            }
            
            // A category missing from categoriesAndCounts shows 0 instead of failing.
            val count = categoriesAndCounts[category] ?: 0
            // Only index 0 attaches initialFocusRequester, so with an empty categories list no row
            // carries it.
            val baseModifier = Modifier
                .fillMaxWidth()
                .then(if (index == 0) Modifier.focusRequester(initialFocusRequester) else Modifier)
            val borderWidth = if (isFocused) 2.dp else if (isSelected) 1.dp else 0.dp
            // clip comes before background so the fill follows the rounded corners. padding comes
            // last, so it insets only the content while the border, click and focus areas span the
            // whole row.
            val rowModifier: Modifier = baseModifier
                .clip(RoundedCornerShape(10.dp))
                .background(rowBackground)
                .border(borderWidth, if (isFocused) Color.White else if (isSelected) AccentEmerald else Color.Transparent, RoundedCornerShape(10.dp))
                // A click selects the category, reports interaction, then moves focus to the
                // channel list. indication is null, so the only feedback is the color change
                // above.
                .clickable(
                    interactionSource = interactionSource, indication = null,
                    onClick = CategoryClickAction(category, onUserInteracted, channelListFocusRequester, selectedCategory)
                )
                .focusable(interactionSource = interactionSource)
                .padding(horizontal = 10.dp, vertical = 9.dp)

            Box(modifier = rowModifier) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the name the leftover width, ellipsized on one line, so the
                    // count stays visible at the right edge.
                    Text(
                        text = category,
                        color = rowColor,
                        fontSize = 12.sp,
                        fontWeight = if (isFocused || isSelected) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    Text(
                        text = "$count",
                        color = if (isFocused) Color(0xFF022C22).copy(alpha = 0.8f) else TextMuted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }

}
