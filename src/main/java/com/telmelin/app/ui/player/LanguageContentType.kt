/*
 * Adapts a per-item content type function to an index through items[p1].
 */
package com.telmelin.app.ui.player

class LanguageContentType(
    val contentType: (Any) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType.invoke(items[p1])
    }
}
