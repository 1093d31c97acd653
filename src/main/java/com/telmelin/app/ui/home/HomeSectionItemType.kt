/*
 * Maps every index to a null content type, whether the item there is null or not.
 */
package com.telmelin.app.ui.home

private class HomeSectionItemType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
