/*
 * Adapts an item-aware span function to the index-based span callback of a lazy grid by looking up
 * the item in the list.
 */
package com.telmelin.app.ui.tv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.telmelin.app.data.model.LiveSportItem

private class TvLiveEventItemSpan(
    private val span: (LazyGridItemSpanScope, Int, LiveSportItem) -> GridItemSpan,
    private val items: List<LiveSportItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must fall within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
