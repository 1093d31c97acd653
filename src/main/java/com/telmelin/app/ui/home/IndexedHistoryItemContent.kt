/*
 * Produces the composable for each history row. It looks up the entry by index and renders a
 * ContinueWatchingCard with click and play actions. Each action is remembered, keyed on the entry
 * and its callback. Recompositions therefore reuse the same lambda instances until either key
 * changes, which keeps the card's inputs stable.
 */
package com.telmelin.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telmelin.app.data.local.WatchHistoryItem

/**
 * The returned lambda indexes items directly. The caller must therefore pass the same list whose
 * size it used as the item count.
 */
internal fun indexedHistoryItemContent(
        items: List<WatchHistoryItem>,
        onMediaClick: (String, String, Int) -> Unit,
        onPlayDirect:
                (
                        directUrl: String,
                        title: String,
                        seriesTitle: String,
                        detailPath: String,
                        coverUrl: String,
                        season: Int,
                        episode: Int,
                        resumePositionMs: Long,
                        dubLang: String?,
                        dubSubjectId: String?,
                        dubDetailPath: String?,
                        dubName: String?) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    ContinueWatchingCard(
            item,
            remember<() -> Unit>(item, onMediaClick) { HistoryItemClickAction(item, onMediaClick) },
            remember<() -> Unit>(item, onPlayDirect) { HistoryItemPlayAction(item, onPlayDirect) }
    )
}
