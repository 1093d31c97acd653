/*
 * Plays a live TV channel from streamUrl and title with fixed values: empty ids and cover, season
 * and episode 1, and start position 0.
 */
package com.telmelin.app

import androidx.compose.runtime.MutableState
import com.telmelin.app.util.SponsorAdManager

class PlayLiveTvChannel(
    private val onPlayVideo: (String, String, String, String, String, Int, Int, Long, String?, String?, String?, String?) -> Unit,
    private val pendingPlayRequestState: MutableState<PendingPlayRequest?>
) : (String, String) -> Unit {
    override fun invoke(streamUrl: String, title: String) {
        // When the "livetv" sponsor placement is enabled, the play is stored as a pending request
        // tagged "livetv" instead of starting; both branches carry the same values, so change them
        // together.
        if (SponsorAdManager.isPlacementEnabled("livetv")) {
            setPendingPlayRequest(pendingPlayRequestState, PendingPlayRequest(streamUrl, title, "", "", "", 1, 1, 0L, null, null, null, null, "livetv"))
        } else {
            onPlayVideo(streamUrl, title, "", "", "", 1, 1, 0L, null, null, null, null)
        }
    }
}
