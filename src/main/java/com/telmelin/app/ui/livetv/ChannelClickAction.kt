/*
 * Builds a channel's click handler: with several active servers it sets the shared state to open a
 * server choice, and with exactly one it plays that server directly.
 */
package com.telmelin.app.ui.livetv

import androidx.compose.runtime.MutableState
import com.telmelin.app.data.model.LiveTvChannel

internal fun ChannelClickAction(
    channel: LiveTvChannel,
    onPlayStream: (String, String) -> Unit,
    selectedChannelForServers: MutableState<LiveTvChannel?>
): () -> Unit {
    return {
        val active = channel.activeServers
        if (active.size > 1) {
            selectedChannelForServers.value = channel
        } else if (active.isNotEmpty()) {
            onPlayStream(active[0].url, channel.name)
        }
    }
}
