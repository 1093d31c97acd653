/*
 * No-op callback that takes a Boolean and ignores the value it receives.
 */
package com.telmelin.app.ui.player

internal object NoOpHumanVerificationChanged : (Boolean) -> Unit { override fun invoke(it: Boolean) { }
}
