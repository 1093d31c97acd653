/*
 * Top-level one-line helpers that each read or assign the current value of one Compose state
 * holder, whether float, long, boolean, string or ExoPlayer. Every helper takes its holder as a
 * parameter and keeps nothing itself, so calls can come in any order. They are private, so only
 * code in this file can use them.
 */
package com.telmelin.app.ui.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

// Read and write helpers for the Compose state holders used by the landscape player screen.
private fun readFloatValue(state: MutableFloatState): Float = state.floatValue
/**
 * Same body as readFloatValue, so either returns the same result for the same holder.
 */
private fun readOtherFloatValue(state: MutableFloatState): Float = state.floatValue
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun readOtherFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeOtherFlag(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun readLongValue(state: MutableLongState): Long = state.longValue
private fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeThirdFlag(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun readOtherLongValue(state: MutableLongState): Long = state.longValue
private fun readText(state: MutableState<String>): String = state.value
/**
 * Writes through floatValue, the primitive accessor, so the Float is not boxed.
 */
private fun writeFloatValue(state: MutableFloatState, f: Float) { state.floatValue = f }
private fun writeOtherFloatValue(state: MutableFloatState, f: Float) { state.floatValue = f }
private fun writeLongValue(state: MutableLongState, l: Long) { state.longValue = l }
private fun writeOtherLongValue(state: MutableLongState, l: Long) { state.longValue = l }
private fun writeText(state: MutableState<String>, s: String) { state.value = s }
/**
 * Read-only State, so callers get the current player but cannot replace it.
 */
private fun readPlayer(state: State<ExoPlayer>): ExoPlayer = state.value
/**
 * Unlike readFloatValue, this takes a plain State of a boxed Float.
 */
private fun readFloatState(state: State<Float>): Float = state.value
private fun readBooleanState(state: State<Boolean>): Boolean = state.value
private fun readLongState(state: State<Long>): Long = state.value
private fun readOtherBooleanState(state: State<Boolean>): Boolean = state.value
