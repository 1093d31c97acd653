/*
 * Three-argument callback for detail navigation that hands navigateToDetails detailPath and
 * subjectId alongside the held back stack, active detail path and active subject id states.
 */
package com.telmelin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class DetailNavigationAlt(
    private val detailBackStack: SnapshotStateList<Pair<String, String>>,
    private val activeDetailPathState: MutableState<String?>,
    private val activeSubjectIdState: MutableState<String?>
) : (String, String, Int) -> Unit {
    override fun invoke(detailPath: String, subjectId: String, subjectType: Int) = navigateToDetails(detailBackStack, activeDetailPathState, activeSubjectIdState, detailPath, subjectId)
}
