/*
 * Fills a lazy list with one continue-watching card per recent history entry. It reads the history
 * state once, then hands that single list to the key, content-type and content builders. This
 * keeps the count, keys and cards in agreement.
 */
package com.telmelin.app.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.telmelin.app.data.local.WatchHistoryItem

internal class RecentHistoryRowContent(
        private val recentHistory: MutableState<List<WatchHistoryItem>>,
        private val onMediaClick: (String, String, Int) -> Unit,
        private val onPlayDirect:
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
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Taking one local copy means the count and all index lookups below use the same list.
        val history = recentHistory.value
        // HistoryItemKey includes the index, so two entries with the same id, season and episode
        // still get distinct keys. Inserting an entry at the top changes the keys of every row
        // after it.
        scope.items(
                count = history.size,
                key = IndexedItemKey(HistoryItemKey, history),
                contentType = IndexedItemContentType(history),
                itemContent = indexedHistoryItemContent(history, onMediaClick, onPlayDirect)
        )
    }
}
