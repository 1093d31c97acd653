/*
 * Adapts a per-item content type function to an index through items[index].
 */
package com.telmelin.app.ui.player

class LanguageContentType(
    val contentType: (Any) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
