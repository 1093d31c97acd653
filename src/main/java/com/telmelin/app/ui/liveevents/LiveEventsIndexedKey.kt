/*
 * Adapts an (index, item) key function to an index-only one by looking up items[index].
 */
package com.telmelin.app.ui.liveevents

import com.telmelin.app.data.model.LiveSportItem

internal class LiveEventsIndexedKey(
    private val key: (Int, LiveSportItem) -> Any,
    private val items: List<LiveSportItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
