/*
 * Two-argument callback that passes p1 and p2 to navigateToDetails, along with the back stack and
 * the active detail path and subject states it holds by reference.
 */
package com.telmelin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class DetailNavigation(
    private val detailBackStack: SnapshotStateList<Pair<String, String>>,
    private val activeDetailPathState: MutableState<String?>,
    private val activeSubjectIdState: MutableState<String?>
) : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) = navigateToDetails(detailBackStack, activeDetailPathState, activeSubjectIdState, p1, p2)
}
