/*
 * Click callback that keeps one gender option and passes it, with the shared state, to
 * setSelectedGender.
 */
package com.telmelin.app.ui.player

import androidx.compose.runtime.MutableState

import com.telmelin.app.util.VoiceGender

internal class SelectGenderAction(
    val gender: VoiceGender,
    val selectedGender: MutableState<VoiceGender>
) : () -> Unit {
    override fun invoke() {
        return setSelectedGender(selectedGender, gender)
    }
}
