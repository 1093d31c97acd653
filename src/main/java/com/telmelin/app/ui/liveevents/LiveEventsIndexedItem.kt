/*
 * Composes the event card at a given index of items and routes its two callbacks. A play tap
 * either opens server selection or plays the only stream, and the second callback always opens
 * server selection.
 */
package com.telmelin.app.ui.liveevents

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telmelin.app.data.model.LiveSportItem
import com.telmelin.app.data.model.StreamLinkItem

internal class LiveEventsIndexedItem(
    private val items: List<LiveSportItem>,
    private val onPlayEvent: (String, String, List<StreamLinkItem>, List<LiveSportItem>) -> Unit,
    private val selectedEventForServers: MutableState<LiveSportItem?>,
    private val events: MutableState<List<LiveSportItem>>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val event = items[index]
        LiveEventCard(
            event,
            {
                // Several servers: let the user pick one; a single server plays directly.
                val streamLinks = event.streamLinks
                // An event with no stream links does nothing on a play tap.
                if (streamLinks.size > 1) {
                    selectedEventForServers.value = event
                } else if (streamLinks.isNotEmpty()) {
                    // Passes the current value of events rather than items, along with every
                    // stream link of the event.
                    onPlayEvent(event.matchTitle, streamLinks[0].url, streamLinks, events.value)
                }
            },
            {
                selectedEventForServers.value = event
            }
        )
    }
}
