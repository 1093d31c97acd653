/*
 * Suspending step for an episode row that moves its LazyListState ahead with an animated scroll.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.lazy.LazyListState
import com.telmelin.app.data.model.EpisodeInfo

internal class EpisodeScroll(
    private val epListState: LazyListState,
    private val episodes: List<EpisodeInfo>
) {
    // Scrolls four episodes forward, stopping at the last one.
    suspend operator fun invoke() {
        // Example: first visible index 9 with 11 episodes gives 13, which is capped to lastIndex
        // 10.
        val targetIdx = (epListState.firstVisibleItemIndex + 4)
            .coerceAtMost(episodes.lastIndex)
        epListState.animateScrollToItem(targetIdx)
    }
}
