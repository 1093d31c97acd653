/*
 * Adapts a three-argument callback to navigateToDetails, handing it detailPath and subjectId
 * together with the held back stack and the two active-detail states.
 */
package com.telmelin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class DetailNavigationWithIndex(
    private val detailBackStack: SnapshotStateList<Pair<String, String>>,
    private val activeDetailPathState: MutableState<String?>,
    private val activeSubjectIdState: MutableState<String?>
) : (String, String, Int) -> Unit {
    override fun invoke(detailPath: String, subjectId: String, index: Int) = 
        navigateToDetails(detailBackStack, activeDetailPathState, activeSubjectIdState, detailPath, subjectId)
}
