/*
 * Top-level setters for MainAppScreen's held state, called by the callback classes that keep a
 * MutableState of the screen.
 */
package com.telmelin.app

import androidx.compose.runtime.MutableState

fun setPendingPlayRequest(state: MutableState<PendingPlayRequest?>, value: PendingPlayRequest?) {
    state.value = value
}
