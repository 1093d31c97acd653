/*
 * Adapts a per-item key function to an index, applying key to items[index].
 */
package com.telmelin.app.ui.player

class LanguageItemKey(
    val key: (Any) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
