/*
 * No-op zero-argument callback; invoking it has no effect at all.
 */
package com.telmelin.app.ui.player

internal object NoOpOpenAudioSync : () -> Unit { override fun invoke() { }
}
