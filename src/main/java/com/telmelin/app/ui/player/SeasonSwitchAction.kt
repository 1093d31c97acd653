/*
 * Click handler for a season menu entry that closes the menu and then jumps to that season.
 */
package com.telmelin.app.ui.player

import androidx.compose.runtime.MutableState
import com.telmelin.app.data.model.SeasonInfo

internal class SeasonSwitchAction(
    private val season: SeasonInfo,
    private val onSwitchEpisode: (Int, Int) -> Unit,
    private val seasonDropdownOpen: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        seasonDropdownOpen.value = false
        // Opens the season's first listed episode, or episode 1 when its episode list is empty.
        onSwitchEpisode(season.seasonNumber, season.episodes.firstOrNull()?.episodeNumber ?: 1)
    }
}
