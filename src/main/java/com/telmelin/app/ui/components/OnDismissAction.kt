/*
 * Wraps a dismiss callback as a plain function object.
 */
package com.telmelin.app.ui.components

internal class OnDismissAction(private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() = onDismiss()
}
