/*
 * Renders a horizontally scrolling Continue Watching section from watch history held in shared
 * mutable state. Each card's click either opens a details screen through onMediaClick or starts
 * playback through onPlayDirect. The choice depends on whether the entry is a series and on its
 * saved position. The caller invokes this from inside a lazy list item and supplies that item
 * scope.
 */
package com.telmelin.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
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
    private val onPlayDirect: (String, String, String, String, String, Int, Int, Long, String, String, String, String) -> Unit,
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
                    // Items are keyed by streamId, so each streamId must appear only once in the
                    // list, because Compose rejects duplicate keys in one lazy list.
                    items(recentHistory.value, key = { item -> item.streamId }) { item ->
                        ContinueWatchingCard(
                            item = item,
                            onClick = {
                                if (item.isSeries) {
                                    // Series entries always go to the details screen tagged series
                                    // and never play directly from here.
                                    onMediaClick(item.streamId,

                                            "series", item.typeInt
                                    )
                                } else {
                                    // Integer division truncates toward zero, so any watchedMs
                                    // above -1000 gives at least 0 and plays directly. For
                                    // example, 95000 gives 95, while -1000 gives -1 and falls
                                    // through to the details branch.
                                    val probeSeconds =
                                            item.watchedMs / 1000L
                                    if (probeSeconds > -1L) {
                                        // The type string is movie when the category contains
                                        // movie and series otherwise, and it is passed both fifth
                                        // and last. streamId and category are each sent twice, the
                                        // fixed 1 and Int.MAX_VALUE follow, and the saved
                                        // watchedMs goes in as the position.
                                        onPlayDirect(item.streamId, item.title, item.streamId,

                                                item.ext,
                                            if (item.category.contains("movie"))

                                        "movie"
                                            else

                                                "series",
                                            1,
                                            2147483647,
                                            item.watchedMs,
                                            item.coverUrl,
                                            item.category,
                                            item.category,
                                            if (item.category.contains("movie")) {

                                            "movie"
                                            } else {

                                                "series"
                                            }
                                        )
                                    } else {
                                        // Entries with a position of -1000 ms or lower open a
                                        // details screen tagged movie.
                                        onMediaClick(item.streamId,

                                            "movie", item.typeInt
                                        )
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
