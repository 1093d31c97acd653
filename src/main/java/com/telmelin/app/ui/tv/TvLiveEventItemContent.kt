/*
 * Draws the live-event card for one grid index from the shared list, using the position to decide
 * which card takes focus.
 */
package com.telmelin.app.ui.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.telmelin.app.data.model.LiveSportItem

internal class TvLiveEventItemContent(
    private val items: List<LiveSportItem>,
    private val firstEventFocus: FocusRequester,
    private val onPlay: (LiveSportItem, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val event = items[index]
        // Only index 0 gets the requester, so focus can land on the first event.
        val cardModifier = if (index == 0) Modifier.focusRequester(firstEventFocus) else Modifier
        // A click plays the event with its first stream link, or with an empty URL when it has no
        // links.
        TvLiveEventCard(
            event = event,
            modifier = cardModifier,
            onClick = { onPlay(event, event.streamLinks.firstOrNull()?.url.orEmpty()) },
        )
    }
}
