/*
 * Supplies the fixed progress value given at construction, returning it on every call.
 */
package com.telmelin.app.ui.player

internal class ProgressValue(
    val progress: Float
) : () -> Float {
    override fun invoke(): Float {
        return progress
    }
}
