/*
 * Adds at most eight live sport cards to a lazy list, keyed through LiveSportKey.
 */
package com.telmelin.app.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState

import com.telmelin.app.data.model.LiveSportItem

class LiveSportsRowContent(
    private val liveSports: MutableState<List<LiveSportItem>>,
    private val onSelectLiveEvent: (LiveSportItem, List<LiveSportItem>) -> Unit
) {
    operator fun invoke(scope: LazyListScope) {
        val cappedSports = liveSports.value.take(8)
        // Clicks pass the full list as read at click time, not the capped one. With 12 sports,
        // only 8 cards show, but the callback receives all 12.
        scope.itemsIndexed(
            items = cappedSports,
            key = LiveSportKey(),
        ) { _, sport ->
            HomeLiveEventCard(
                sport = sport,
                onClick = { onSelectLiveEvent(sport, liveSports.value) },
            )
        }
    }
}
