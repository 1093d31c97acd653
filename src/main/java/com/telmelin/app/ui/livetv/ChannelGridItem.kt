/*
 * Builds the grid item lambda: each index fetches its channel and renders LiveChannelCard with a
 * click handler from ChannelClickAction, sharing the caller's play callback and server-selection
 * state across all cards.
 */
package com.telmelin.app.ui.livetv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telmelin.app.data.model.LiveTvChannel

internal fun ChannelGridItem(
    items: List<LiveTvChannel>,
    onPlayStream: (String, String) -> Unit,
    selectedChannelForServers: MutableState<LiveTvChannel?>
): @Composable (LazyGridItemScope.(Int) -> Unit) = { index ->
    val channel = items[index]
    LiveChannelCard(channel, ChannelClickAction(channel, onPlayStream, selectedChannelForServers))
}
