/*
 * Builds list item keys for episode entries within the current season.
 */
package com.telmelin.app.ui.player

import com.telmelin.app.data.model.EpisodeInfo

internal class EpisodeKey(private val currentSeasonNum: Int) : Function2<Int, EpisodeInfo, Any> {
    override fun invoke(i: Int, ep: EpisodeInfo): Any =
        "${currentSeasonNum}_${i}_${ep.episodeNumber}"
}
