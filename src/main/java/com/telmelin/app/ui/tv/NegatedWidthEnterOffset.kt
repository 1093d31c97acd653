/*
 * Returns the negation of the given full width, so 3 becomes -3.
 */
package com.telmelin.app.ui.tv

internal object NegatedWidthEnterOffset : (Int) -> Int {
    override fun invoke(fullWidth: Int): Int = -fullWidth
}
