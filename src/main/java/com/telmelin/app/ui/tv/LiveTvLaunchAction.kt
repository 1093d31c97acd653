/*
 * Picks the first loaded channel and its first active server URL, then reports both to the
 * callback.
 */
package com.telmelin.app.ui.tv

import android.content.Context
import com.telmelin.app.data.model.LiveTvChannel
import com.telmelin.app.data.repository.LiveTvRepository

class LiveTvLaunchAction(
    private val liveTvRepo: LiveTvRepository,
    private val context: Context,
    private val onSelectLiveTv: (LiveTvChannel?, String) -> Unit,
) {
    suspend operator fun invoke() {
        val channel = liveTvRepo.getChannels(context).firstOrNull()
        // The URL falls back to an empty string if any step in the chain is missing.
        val url = channel?.activeServers?.firstOrNull()?.url.orEmpty()
        onSelectLiveTv(channel, url)
    }
}
