/*
 * Provides a shared no-op callback object for details-screen actions.
 */
package com.telmelin.app.ui.details

internal object EmptyDetailsAction : () -> Unit {
    override fun invoke() {}
}
