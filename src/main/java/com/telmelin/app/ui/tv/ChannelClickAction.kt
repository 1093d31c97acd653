/*
 * Click handler for one channel row: reports user interaction first, then passes its bound channel
 * to the selection callback.
 */
package com.telmelin.app.ui.tv

import com.telmelin.app.data.model.LiveTvChannel

internal class ChannelClickAction(
    private val onUserInteracted: () -> Unit,
    private val onChannelSelected: (LiveTvChannel) -> Unit,
    private val channel: LiveTvChannel
) : Function0<Unit> {
    override fun invoke() {
        onUserInteracted()
        onChannelSelected(channel)
    }
}
