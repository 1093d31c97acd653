/*
 * Wraps a close callback as a function object that only calls it.
 */
package com.telmelin.app.ui.tv

@Suppress("FunctionName")
internal class ClosePanelAction(
    private val onClosePanel: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onClosePanel()
    }
}
