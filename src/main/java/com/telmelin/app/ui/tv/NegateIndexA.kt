/*
 * Returns the negation of the given index, so 3 becomes -3.
 */
package com.telmelin.app.ui.tv

internal object NegateIndexA : (Int) -> Int {
    override fun invoke(i: Int): Int = -i
}
