/*
 * The root screen's navigation and visibility changes as top-level functions over the state
 * objects MainAppScreen holds, so the callback classes of the root package can make the same
 * changes as MainAppScreen itself.
 */
package com.telmelin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Pushes the open page, if any, before replacing it. Example: with page A open, opening B gives
 * stack [A] with B active, and back returns to A.
 */
fun navigateToDetails(
    detailBackStack: SnapshotStateList<Pair<String, String>>,
    activeDetailPath: MutableState<String?>,
    activeSubjectId: MutableState<String?>,
    path: String,
    subjectId: String
) {
    if (activeDetailPath.value != null) {
        detailBackStack.add(activeDetailPath.value!! to (activeSubjectId.value ?: ""))
    }
    activeDetailPath.value = path
    activeSubjectId.value = subjectId
}

/**
 * Steps back one details page, or closes details entirely when the stack is empty, which shows
 * the current tab again.
 */
fun popDetails(
    detailBackStack: SnapshotStateList<Pair<String, String>>,
    activeDetailPath: MutableState<String?>,
    activeSubjectId: MutableState<String?>
) {
    if (detailBackStack.isNotEmpty()) {
        val prev = detailBackStack.removeAt(detailBackStack.size - 1)
        activeDetailPath.value = prev.first
        activeSubjectId.value = prev.second
    } else {
        activeDetailPath.value = null
        activeSubjectId.value = null
    }
}

/**
 * Tracks bottom-tab history so back presses return to the previous tab. The target is removed
 * before the current tab is pushed, so a tab that becomes current is not also left in the
 * history. Example: Home→Search→History gives [Home, Search]; switching to Home then gives
 * [Search, History], and back returns to History.
 */
fun switchTab(tabBackStack: SnapshotStateList<Screen>, currentTab: MutableState<Screen>, target: Screen) {
    if (currentTab.value == target) return
    tabBackStack.remove(target)
    tabBackStack.add(currentTab.value)
    currentTab.value = target
}

fun setPendingPlayRequest(state: MutableState<PendingPlayRequest?>, value: PendingPlayRequest?) {
    state.value = value
}

fun setShowAppShareModal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun setShowTvPortal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
