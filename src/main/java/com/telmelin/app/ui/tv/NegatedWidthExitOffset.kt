/*
 * Returns the negation of the given full width, so 5 becomes -5.
 */
package com.telmelin.app.ui.tv

internal object NegatedWidthExitOffset : (Int) -> Int {
    override fun invoke(fullWidth: Int): Int = -fullWidth
}
