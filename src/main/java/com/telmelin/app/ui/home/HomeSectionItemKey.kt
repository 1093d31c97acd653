/*
 * Turns a key function of index and item into one of index alone by reading the item from the
 * list; an out-of-range index throws.
 */
package com.telmelin.app.ui.home

private class HomeSectionItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
