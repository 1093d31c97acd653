/*
 * Starts a live stream in PlayerActivity for title p1 at the chosen URL p2, sending the server
 * list p3 and the event list p4 as Gson JSON.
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
    override fun invoke(p1: String, p2: String, p3: List<StreamLinkItem>, p4: List<LiveSportItem>) {
        // A blank URL or an empty server list shows the upcoming-match toast and launches nothing.
        if (p2.isBlank() || p3.isEmpty()) {
            Toast.makeText(context, "Match is upcoming. Live stream has not started yet.", Toast.LENGTH_SHORT).show()
            return
        }
        // Use the license key of the selected server, else the first server's
        val licenseKey = p3.find { it.url == p2 }?.licenseKey ?: p3.firstOrNull()?.licenseKey ?: ""
        // Example: if p2 equals the second server's URL, that server's key is sent; with no match,
        // the first server's key is used, else an empty string.
        val intent = Intent(context, PlayerActivity::class.java).apply {
            putExtra("EXTRA_STREAM_URL", p2)
            putExtra("EXTRA_VIDEO_TITLE", p1)
            putExtra("EXTRA_IS_LIVE_EVENT", true)
            putExtra("EXTRA_LICENSE_KEY", licenseKey)
            putExtra("EXTRA_SERVERS_JSON", Gson().toJson(p3))
            putExtra("EXTRA_ALL_EVENTS_JSON", Gson().toJson(p4))
        }
        context.startActivity(intent)
    }
}
