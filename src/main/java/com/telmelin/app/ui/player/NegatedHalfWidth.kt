/*
 * Returns minus half a width, truncated toward zero: 5 gives -2.
 */
package com.telmelin.app.ui.player

internal object NegatedHalfWidth : (Int) -> Int { override fun invoke(width: Int): Int = -width / 2 }
