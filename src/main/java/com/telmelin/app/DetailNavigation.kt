/*
 * Two-argument callback that passes detailPath and subjectId to navigateToDetails, along with the
 * back stack and the active detail path and subject states it holds by reference.
 */
package com.telmelin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class DetailNavigation(
    private val detailBackStack: SnapshotStateList<Pair<String, String>>,
    private val activeDetailPathState: MutableState<String?>,
    private val activeSubjectIdState: MutableState<String?>
) : (String, String) -> Unit {
    override fun invoke(detailPath: String, subjectId: String) = navigateToDetails(detailBackStack, activeDetailPathState, activeSubjectIdState, detailPath, subjectId)
}
