/*
 * No-op callback that takes a LiveSportItem and ignores it when invoked.
 */
package com.telmelin.app.ui.player

import com.telmelin.app.data.model.LiveSportItem

internal object NoOpSwitchLiveEvent : (LiveSportItem) -> Unit { override fun invoke(it: LiveSportItem) { }
}
