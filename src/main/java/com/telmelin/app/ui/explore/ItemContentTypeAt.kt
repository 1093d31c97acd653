/*
 * Index-based wrapper that looks up items[index] and returns that item's content type.
 */
package com.telmelin.app.ui.explore

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
