/*
 * No-argument callback that calls switchTab with the held tab back stack and current-tab state,
 * targeting Screen.Search.
 */
package com.telmelin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class SwitchToSearchTab(
    private val tabBackStack: SnapshotStateList<Screen>,
    private val currentTabState: MutableState<Screen>
) : () -> Unit {
    override fun invoke() = switchTab(tabBackStack, currentTabState, Screen.Search)
}
