/*
 * While visible, scrolls the channel list to the current channel, matched by name ignoring case,
 * with up to two rows shown above it.
 */
package com.telmelin.app.ui.tv

import androidx.compose.foundation.lazy.LazyListState
import com.telmelin.app.data.model.LiveTvChannel

internal suspend fun scrollToCurrentChannel(
    isVisible: Boolean,
    currentChannel: LiveTvChannel?,
    displayedChannels: List<LiveTvChannel>,
    channelListState: LazyListState
) {
    if (!isVisible) return

    val selectedChannel = currentChannel ?: return
    val index = displayedChannels.indexOfFirst {
        it.name.equals(selectedChannel.name, ignoreCase = true)
    }
    // When no channel matches, the scroll position is left unchanged.
    if (index >= 0) {
        // Index 5 scrolls to item 3, and indexes 0 and 1 both scroll to item 0.
        channelListState.scrollToItem((index - 2).coerceAtLeast(0))
    }
}
