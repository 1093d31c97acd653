/*
 * A stateless singleton function that ignores whatever item it receives.
 */
package com.telmelin.app.ui.details

// Default per-item value for lazy list items: always null.
object DefaultItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
