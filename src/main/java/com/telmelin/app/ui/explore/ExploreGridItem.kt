package com.telmelin.app.ui.explore

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.telmelin.app.data.model.SubjectSummary
import com.telmelin.app.ui.components.MediaCard

/** Renders one media card per item of the explore grid. */
class ExploreGridItem(
    private val items: List<SubjectSummary>,
    private val onMediaClick: (String, String, Int) -> Unit,
) {
    /**
     * Calling the instance with a grid scope and index draws the card for that index, so one
     * instance serves every cell.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws.
        val item = items[index]
        // The click handler is a MediaClickAction built from this item and the shared
        // onMediaClick callback.
        MediaCard(
            item = item,
            onClick =
                MediaClickAction(item, onMediaClick),
        )
    }
}
