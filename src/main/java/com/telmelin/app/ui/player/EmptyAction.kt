/*
 * A shared function object that does nothing when called.
 */
package com.telmelin.app.ui.player

/** Named no-op action. */

private object EmptyAction : () -> Unit {
    override fun invoke() {}
}
