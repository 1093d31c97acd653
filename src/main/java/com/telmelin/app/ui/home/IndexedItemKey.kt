/*
 * Adapts a key function that takes an index and an item to the index-only key lambda that
 * LazyListScope.items expects.
 */
package com.telmelin.app.ui.home

import com.telmelin.app.data.local.WatchHistoryItem

internal class IndexedItemKey(
        private val key: (Int, WatchHistoryItem) -> Any,
        private val items: List<WatchHistoryItem>
) : (Int) -> Any {
    /**
     * The index must be below items.size.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
