/*
 * Grid item content that draws the summary at the given index as a MediaCard. Its click goes to a
 * MediaClickAction built for that same summary, so a tap reports that card's own path, id and
 * type.
 */
package com.telmelin.app.ui.explore

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.telmelin.app.data.model.SubjectSummary
import com.telmelin.app.ui.components.MediaCard

class MediaCardItem(
    private val items: List<SubjectSummary>,
    private val onMediaClick: (String, String, Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index comes from the grid and must lie within items.
        val item = items[index]
        MediaCard(
            item = item,
            onClick = MediaClickAction(item, onMediaClick),
        )
    }
}
