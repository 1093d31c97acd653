/*
 * Callback that requests the next live server index, and does nothing when no switch callback is
 * given.
 */
package com.telmelin.app.ui.player

internal class NextServerAction(
    private val currentServerIndex: Int,
    private val serverCount: Int,
    private val onSwitchLiveServer: ((Int) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        // Cycles to the next server, wrapping around to the first one
        val nextIndex = (currentServerIndex + 1) % serverCount
        onSwitchLiveServer?.invoke(nextIndex)
    }
}
