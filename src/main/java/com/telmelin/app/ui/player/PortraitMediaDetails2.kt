/*
 * No-op zero-argument callback; invoking it has no effect at all.
 */
package com.telmelin.app.ui.player

internal object PortraitMediaDetails2 : Function0<Unit> { override fun invoke() { }
}
