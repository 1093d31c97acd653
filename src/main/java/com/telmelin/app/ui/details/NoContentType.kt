/*
 * A stateless singleton function that ignores whatever item it receives.
 */
package com.telmelin.app.ui.details

// Default per-item content type for lazy list items: always null.
object NoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
