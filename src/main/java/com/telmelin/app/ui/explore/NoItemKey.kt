/*
 * Key function that ignores its item and always returns null, which leaves lazy layouts keying by
 * position.
 */
package com.telmelin.app.ui.explore

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
