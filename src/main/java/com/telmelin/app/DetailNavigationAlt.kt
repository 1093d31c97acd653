/*
 * Three-argument callback for detail navigation that hands navigateToDetails p1 and p2 alongside
 * the held back stack, active detail path and active subject id states.
 */
package com.telmelin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class DetailNavigationAlt(
    private val detailBackStack: SnapshotStateList<Pair<String, String>>,
    private val activeDetailPathState: MutableState<String?>,
    private val activeSubjectIdState: MutableState<String?>
) : (String, String, Int) -> Unit {
    override fun invoke(p1: String, p2: String, p3: Int) = navigateToDetails(detailBackStack, activeDetailPathState, activeSubjectIdState, p1, p2)
}
