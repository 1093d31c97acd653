/*
 * Supplies content types for history rows. Every row returns null, so all rows share a single
 * type.
 */
package com.telmelin.app.ui.home

import com.telmelin.app.data.local.WatchHistoryItem

internal class IndexedItemContentType(
        private val items: List<WatchHistoryItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
