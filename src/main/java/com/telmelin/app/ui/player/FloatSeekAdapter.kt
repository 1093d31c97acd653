/*
 * Links slider output to seek input as a reusable function object.
 */
package com.telmelin.app.ui.player

/** Adapts a Float slider position to a Long seek callback by truncating it. */

internal class FloatSeekAdapter(private val onSeekTo: (Long) -> Unit) : (Float) -> Unit {
    override fun invoke(position: Float) {
        // toLong rounds toward zero, so 12.9f seeks to 12, and NaN gives 0.
        onSeekTo(position.toLong())
    }
}
