/*
 * Launches a live sport event in PlayerActivity, using the first entry of its stream links as the
 * server to start with.
 */
package com.telmelin.app

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.google.gson.Gson
import com.telmelin.app.data.model.LiveSportItem
import com.telmelin.app.ui.player.PlayerActivity

class PlayLiveSportEvent(private val context: Context) : (LiveSportItem, List<LiveSportItem>) -> Unit {
    override fun invoke(event: LiveSportItem, allEvents: List<LiveSportItem>) {
        val bestServer = event.streamLinks.firstOrNull()
        // A missing first link or a blank URL shows the upcoming-match toast and returns before
        // any intent is built.
        if (bestServer == null || bestServer.url.isBlank()) {
            Toast.makeText(context, "Match is upcoming. Live stream has not started yet.", Toast.LENGTH_SHORT).show()
            return
        }
        val streamUrl = bestServer.url
        val licenseKey = bestServer.licenseKey
        val intent = Intent(context, PlayerActivity::class.java).apply {
            putExtra("EXTRA_STREAM_URL", streamUrl)
            putExtra("EXTRA_VIDEO_TITLE", event.matchTitle)
            putExtra("EXTRA_IS_LIVE_EVENT", true)
            putExtra("EXTRA_LICENSE_KEY", licenseKey)
            // The full server list and the allEvents list are serialized to JSON with Gson so they
            // can travel as string extras.
            putExtra("EXTRA_SERVERS_JSON", Gson().toJson(event.streamLinks))
            putExtra("EXTRA_ALL_EVENTS_JSON", Gson().toJson(allEvents))
        }
        context.startActivity(intent)
    }
}
