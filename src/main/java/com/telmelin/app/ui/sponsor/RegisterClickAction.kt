/*
 * Wraps a click callback as a function object that calls it once on each invoke.
 */
package com.telmelin.app.ui.sponsor

class RegisterClickAction(
    private val registerClick: () -> Unit
) : () -> Unit {

    override fun invoke() {
        registerClick()
    }
}
