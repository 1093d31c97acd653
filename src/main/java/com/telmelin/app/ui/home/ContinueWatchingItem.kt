/*
 * Renders a horizontally scrolling Continue Watching section from watch history held in shared
 * mutable state. Each card's click opens a details screen through onMediaClick, and its play
 * button starts playback at the saved position through onPlayDirect. The caller invokes this from
 * inside a lazy list item and supplies that item scope.
 */
package com.telmelin.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telmelin.app.data.local.WatchHistoryItem
import com.telmelin.app.ui.components.SectionHeader

/**
 * recentHistory is read during composition, so assigning a new list to it redraws the row.
 */
class ContinueWatchingItem(
    private val isTvDevice: Boolean,
    private val onMediaClick: (String, String, Int) -> Unit,
    private val onPlayDirect: (String, String, String, String, String, Int, Int, Long, String?, String?, String?, String?) -> Unit,
    private val recentHistory: MutableState<List<WatchHistoryItem>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {

            Column(
                modifier = Modifier.padding(vertical = 12.dp)
            ) {
                SectionHeader("Continue Watching")
                // TV layouts get wider side padding, 24dp instead of 16dp, while card spacing
                // stays at 12dp.
                LazyRow(
                    contentPadding = PaddingValues(horizontal = if (isTvDevice) 24.dp else 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // One card per entry: a tap opens details, the play button resumes playback.
                    RecentHistoryRowContent(recentHistory, onMediaClick, onPlayDirect)(this)
                }
            }
        }
    }
}
