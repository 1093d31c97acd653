/*
 * Starts direct playback of a watch-history entry. It passes the entry's stored stream URL,
 * episode, resume position and dub selection to onPlayDirect in a single call.
 */
package com.telmelin.app.ui.home

import com.telmelin.app.data.local.WatchHistoryItem

internal class HistoryItemPlayAction(
        private val item: WatchHistoryItem,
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
) : () -> Unit {
    override fun invoke() {
        // This is the same fallback as the click action: an empty detailPath is replaced by
        // subjectId.
        val navigationPath = item.detailPath.ifEmpty { item.subjectId }
        // Arguments are positional. subjectId fills the seriesTitle slot and positionMs becomes
        // resumePositionMs. Reordering either list would swap values of the same type without a
        // compile error. The nullable dub fields are passed through unchanged.
        onPlayDirect(
                item.streamUrl,
                item.title,
                item.subjectId,
                navigationPath,
                item.coverUrl,
                item.seasonNum,
                item.episodeNum,
                item.positionMs,
                item.dubLanguage,
                item.dubSubjectId,
                item.dubDetailPath,
                item.dubName
        )
    }
}
