/*
 * Renders one filter chip of a lazy row. It reads the chip's label from items by index and toggles
 * the shared selectedFilter state on tap. The caller owns that state, so when one chip changes it,
 * every chip that reads it recomposes.
 */
package com.telmelin.app.ui.liveevents

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telmelin.app.ui.theme.AccentCyan
import com.telmelin.app.ui.theme.BgSurface

// Chip for one entry of the filter row; highlighted when it is the selected filter.
internal class LiveEventsFilterItemContent(
    private val items: List<String>,
    private val selectedFilter: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val filter = items[index]
        val isSelected = selectedFilter.value == filter
        // The click lambda is remembered per label, so it is rebuilt only when the label at this
        // index changes. It reads selectedFilter when clicked, not the isSelected value captured
        // during composition.
        val onClick: () -> Unit = remember(filter) {
            {
                // Tapping the selected chip clears the filter to null, and tapping any other chip
                // replaces it, so at most one filter is active.
                if (selectedFilter.value == filter) {
                    selectedFilter.value = null
                } else {
                    selectedFilter.value = filter
                }
            }
        }
        Surface(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(16.dp),
            color = if (isSelected) AccentCyan.copy(alpha = 0.15f) else BgSurface,
            border = BorderStroke(
                1.dp,
                if (isSelected) AccentCyan else Color.White.copy(alpha = 0.08f)
            )
        ) {
            Text(
                text = filter,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = if (isSelected) AccentCyan else Color.White
            )
        }
    }
}
