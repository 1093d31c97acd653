/*
 * A shared singleton zero-argument callback that does nothing when invoked.
 */
package com.telmelin.app.ui.home

internal object HomeScreenNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
