/*
 * Adds or removes one episode number in the shared selection list.
 */
package com.telmelin.app.ui.details

import androidx.compose.runtime.snapshots.SnapshotStateList

class ToggleEpisodeAction(
    private val isChecked: Boolean,
    private val selectedEpisodes: SnapshotStateList<Int>,
    private val ep: Int,
) : () -> Unit {
    override fun invoke() {
        // isChecked is fixed when the action is built, so the direction reflects the state at that
        // moment.
        if (isChecked) selectedEpisodes.remove(ep) else selectedEpisodes.add(ep)
    }
}
