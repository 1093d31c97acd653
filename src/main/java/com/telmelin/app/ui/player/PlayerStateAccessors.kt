/*
 * Wraps single reads and writes of Compose state holders in named functions, one per value kind:
 * Boolean flags, Float progress, Long position, String source, the ExoPlayer and an Int index.
 * Each function touches only the holder passed in, keeps no state and needs no call order; a write
 * replaces the holder's value, so composables reading it recompose.
 */
package com.telmelin.app.ui.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

// Small helpers that read and write Compose state values for the
// media details panel and the video player box.

private fun detailsFlag74(state: MutableState<Boolean>): Boolean = state.value

/**
 * Internal, so code elsewhere in the module can set this flag, while its reader stays private to
 * the file.
 */
internal fun setDetailsFlag75(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun detailsFlag80(state: MutableState<Boolean>): Boolean = state.value

internal fun setDetailsFlag81(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun detailsFlag86(state: MutableState<Boolean>): Boolean = state.value

internal fun setDetailsFlag87(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Writes through floatValue, which avoids boxing; no range is checked, so NaN or negatives are
 * stored as given.
 */
private fun setProgressFloat2(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setProgressFloat5(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setPositionLong11(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setPositionLong17(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setSourceUrl20(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Only returns the held player; it never creates or releases one.
 */
private fun playerOf21(state: State<ExoPlayer>): ExoPlayer = state.value

private fun readFloat22(state: State<Float>): Float = state.value

private fun readBoolean23(state: State<Boolean>): Boolean = state.value

private fun readLong24(state: State<Long>): Long = state.value

private fun detailsFlag94(state: State<Boolean>): Boolean = state.value

/**
 * The Int comes back unchecked, so callers must bounds-check it before indexing.
 */
private fun detailsIndex96(state: State<Int>): Int = state.value
