/*
 * Adapts an (index, item) key function to an index-only one by looking up items[index].
 */
package com.telmelin.app.ui.tv

import com.telmelin.app.data.model.LiveSportItem

internal class TvLiveEventItemKeys(
    private val key: (Int, LiveSportItem) -> Any,
    private val items: List<LiveSportItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
