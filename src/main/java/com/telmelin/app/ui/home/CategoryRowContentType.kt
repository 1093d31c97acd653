/*
 * Supplies a LazyRow content type for each index, always returning null.
 */
package com.telmelin.app.ui.home

// Content type of each item: all items share the default null type.
internal class CategoryRowContentType(
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		items.get(index)
		return null
	}
}
