/*
 * Returns a null content type for every index, after indexing items, which throws when the index
 * is out of range.
 */
package com.telmelin.app.ui.liveevents

import com.telmelin.app.data.model.LiveSportItem

internal class LiveEventsIndexedContentType(
    private val items: List<LiveSportItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
