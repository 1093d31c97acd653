/*
 * Wraps a no-argument callback as a function object that forwards each call.
 */
package com.telmelin.app.ui.components

internal class TriggerSupportAction(private val triggerSupport: () -> Unit) : () -> Unit {
    override fun invoke() = triggerSupport.invoke()
}
