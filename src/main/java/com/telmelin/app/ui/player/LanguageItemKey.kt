/*
 * Adapts a per-item key function to an index, applying key to items[p1].
 */
package com.telmelin.app.ui.player

class LanguageItemKey(
    val key: (Any) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key.invoke(items[p1])
}
