/*
 * Opens a watch-history entry's detail screen through onMediaClick when its card is clicked.
 */
package com.telmelin.app.ui.home

import com.telmelin.app.data.local.WatchHistoryItem

internal class HistoryItemClickAction(
        private val item: WatchHistoryItem,
        private val onMediaClick: (String, String, Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Falls back to subjectId when detailPath is empty.
        val navigationPath = item.detailPath.ifEmpty { item.subjectId }
        onMediaClick(navigationPath, item.subjectId, item.subjectType)
    }
}
