/*
 * Adapts a speed-cycling callback into a no-argument function object whose every invoke forwards
 * one call.
 */
package com.telmelin.app.ui.player

internal class CyclePlaybackSpeedAction(
    private val onCyclePlaybackSpeed: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onCyclePlaybackSpeed()
    }
}
