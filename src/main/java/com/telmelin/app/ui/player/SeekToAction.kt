/*
 * Adapts a Float slider position to the Long seek callback by truncating the fraction.
 */
package com.telmelin.app.ui.player

internal class SeekToAction(
    private val onSeekTo: (Long) -> Unit
) : (Float) -> Unit {
    override fun invoke(position: Float) {
        onSeekTo(position.toLong())
    }
}
