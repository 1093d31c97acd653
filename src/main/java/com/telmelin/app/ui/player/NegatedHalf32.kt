/*
 * Returns minus half a height, truncated toward zero: 301 gives -150.
 */
package com.telmelin.app.ui.player

internal object NegatedHalf32 : Function1<Int, Int> { override fun invoke(height: Int): Int = -height / 2 }
