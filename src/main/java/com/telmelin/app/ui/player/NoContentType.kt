/*
 * Function object that ignores its argument and always returns null.
 */
package com.telmelin.app.ui.player

/** The grid's default content type: no item states a type. */
object NoContentType : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: Any?): Any? = null
}
