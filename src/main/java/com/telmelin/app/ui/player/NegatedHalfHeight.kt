/*
 * Returns minus half a height, truncated toward zero: 301 gives -150.
 */
package com.telmelin.app.ui.player

internal object NegatedHalfHeight : (Int) -> Int { override fun invoke(height: Int): Int = -height / 2 }
