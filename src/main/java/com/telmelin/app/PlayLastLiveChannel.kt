/*
 * Reopens the last live channel saved by DeviceUtils in PlayerActivity, picking the stream URL
 * from that channel's active servers.
 */
package com.telmelin.app

import android.content.Context
import android.content.Intent
import com.telmelin.app.ui.player.PlayerActivity
import com.telmelin.app.util.DeviceUtils

class PlayLastLiveChannel(private val context: Context) : () -> Unit {
    override fun invoke() {
        val (channel, serverIndex) = DeviceUtils.getLastPlayedLiveChannel(context)
        val activeServers = channel?.activeServers
        // Falls back to the first server when the saved index is no longer available
        val streamUrl = (activeServers?.getOrNull(serverIndex)?.url ?: activeServers?.firstOrNull()?.url) ?: ""
        // With no saved channel or no servers, the URL extra is an empty string and the title
        // falls back to "Live TV".
        val intent = Intent(context, PlayerActivity::class.java).apply {
            putExtra("EXTRA_STREAM_URL", streamUrl)
            putExtra("EXTRA_VIDEO_TITLE", channel?.name ?: "Live TV")
        }
        context.startActivity(intent)
    }
}
