/*
 * Returns null for every index within items.
 */
package com.telmelin.app.ui.tv

@Suppress("FunctionName")
private class IndexedItemSlot(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Items have no content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index before null is returned.
        items[index]
        return null
    }
}
