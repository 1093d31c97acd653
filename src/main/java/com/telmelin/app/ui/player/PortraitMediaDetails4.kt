/*
 * No-op callback that takes a Boolean and ignores the value it receives.
 */
package com.telmelin.app.ui.player

internal object PortraitMediaDetails4 : Function1<Boolean, Unit> { override fun invoke(it: Boolean) { }
}
