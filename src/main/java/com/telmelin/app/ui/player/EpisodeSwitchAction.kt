/*
 * Click handler for an episode item that switches to that episode within the current season.
 */
package com.telmelin.app.ui.player

import com.telmelin.app.data.model.EpisodeInfo

internal class EpisodeSwitchAction(
    private val onSwitchEpisode: (Int, Int) -> Unit,
    private val currentSeasonNum: Int,
    private val ep: EpisodeInfo
) : Function0<Unit> {
    override fun invoke() {
        onSwitchEpisode(currentSeasonNum, ep.episodeNumber)
    }
}
