/*
 * Builds a key for an index by passing the index and its item to key.
 */
package com.telmelin.app.ui.tv

@Suppress("FunctionName")
private class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
