/*
 * A shared singleton callback that accepts an item and its siblings, then ignores both.
 */
package com.telmelin.app.ui.home

import com.telmelin.app.data.model.LiveSportItem

internal object HomeScreenNoOpSelection : (LiveSportItem, List<LiveSportItem>) -> Unit {
    override fun invoke(item: LiveSportItem, siblings: List<LiveSportItem>) = Unit
}
