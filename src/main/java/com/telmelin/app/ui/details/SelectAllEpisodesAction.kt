/*
 * Treats the selected-episode list as all-or-nothing, driven by the episode numbers supplied at
 * construction.
 */
package com.telmelin.app.ui.details

import androidx.compose.runtime.snapshots.SnapshotStateList

class SelectAllEpisodesAction(
    private val selectedEpisodes: SnapshotStateList<Int>,
    private val episodeList: List<Int>,
) : () -> Unit {
    // Toggles between selecting every episode and selecting none.
    override fun invoke() {
        // Only the counts are compared. With 10 episodes and 9 selected, the list is cleared
        // before addAll, so it ends with exactly 10 entries and no duplicates.
        if (selectedEpisodes.size == episodeList.size) selectedEpisodes.clear()
        else { selectedEpisodes.clear(); selectedEpisodes.addAll(episodeList) }
    }
}
