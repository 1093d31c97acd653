/*
 * Click callback that keeps one rate value and passes it, with the shared state, to
 * setSelectedRate.
 */
package com.telmelin.app.ui.player

import androidx.compose.runtime.MutableFloatState

internal class SelectRateAction(
    val rate: Float,
    val selectedRate: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        return setSelectedRate(selectedRate, rate)
    }
}
