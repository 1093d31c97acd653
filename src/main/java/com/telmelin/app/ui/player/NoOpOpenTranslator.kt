/*
 * Another no-op zero-argument callback that does nothing when it is invoked.
 */
package com.telmelin.app.ui.player

internal object NoOpOpenTranslator : () -> Unit { override fun invoke() { }
}
