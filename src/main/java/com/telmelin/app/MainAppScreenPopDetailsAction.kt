/*
 * Wraps popDetails as a no-argument callback, bound to the detail back stack, active detail path
 * and subject id that it passes on each call.
 */
package com.telmelin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class MainAppScreenPopDetailsAction(
    private val detailBackStack: SnapshotStateList<Pair<String, String>>,
    private val activeDetailPath: MutableState<String?>,
    private val activeSubjectId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = popDetails(detailBackStack, activeDetailPath, activeSubjectId)
}
