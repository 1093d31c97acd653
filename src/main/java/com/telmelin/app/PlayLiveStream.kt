/*
 * Starts a live stream in PlayerActivity for the title at the chosen streamUrl, sending the server
 * list and the event list as Gson JSON.
 */
package com.telmelin.app

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.google.gson.Gson
import com.telmelin.app.data.model.LiveSportItem
import com.telmelin.app.data.model.StreamLinkItem
import com.telmelin.app.ui.player.PlayerActivity

class PlayLiveStream(private val context: Context) : (String, String, List<StreamLinkItem>, List<LiveSportItem>) -> Unit {
    override fun invoke(title: String, streamUrl: String, servers: List<StreamLinkItem>, allEvents: List<LiveSportItem>) {
        // A blank URL or an empty server list shows the upcoming-match toast and launches nothing.
        if (streamUrl.isBlank() || servers.isEmpty()) {
            Toast.makeText(context, "Match is upcoming. Live stream has not started yet.", Toast.LENGTH_SHORT).show()
            return
        }
        // Use the license key of the selected server, else the first server's
        val licenseKey = servers.find { it.url == streamUrl }?.licenseKey ?: servers.firstOrNull()?.licenseKey ?: ""
        // Example: if streamUrl equals the second server's URL, that server's key is sent; with no match,
        // the first server's key is used, else an empty string.
        val intent = Intent(context, PlayerActivity::class.java).apply {
            putExtra("EXTRA_STREAM_URL", streamUrl)
            putExtra("EXTRA_VIDEO_TITLE", title)
            putExtra("EXTRA_IS_LIVE_EVENT", true)
            putExtra("EXTRA_LICENSE_KEY", licenseKey)
            putExtra("EXTRA_SERVERS_JSON", Gson().toJson(servers))
            putExtra("EXTRA_ALL_EVENTS_JSON", Gson().toJson(allEvents))
        }
        context.startActivity(intent)
    }
}
