/*
 * Builds lazy-list keys for watch-history rows from the row index, an id, the season and the
 * episode.
 */
package com.telmelin.app.ui.home

import com.telmelin.app.data.local.WatchHistoryItem

internal object HistoryItemKey : (Int, WatchHistoryItem) -> Any {
    override fun invoke(index: Int, item: WatchHistoryItem): Any {
        // An empty subjectId uses detailPath instead.
        val idToUse = if (item.subjectId.isEmpty()) item.detailPath else item.subjectId
        // For example, index 0, id "x", season 1 and episode 2 give "hist_0_x_1_2".
        return "hist_${index}_${idToUse}_${item.seasonNum}_${item.episodeNum}"
    }
}
