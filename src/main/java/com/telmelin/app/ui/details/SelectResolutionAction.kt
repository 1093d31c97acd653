/*
 * Stores a fixed resolution value, captured at construction, into shared selection state.
 */
package com.telmelin.app.ui.details

import androidx.compose.runtime.MutableIntState

class SelectResolutionAction(
    private val resolution: Int,
    private val selectedResolution: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selectedResolution.intValue = resolution
    }
}
