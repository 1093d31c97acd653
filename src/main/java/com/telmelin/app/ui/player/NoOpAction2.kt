/*
 * Stateless singleton callback whose invocation does nothing and returns Unit.
 */
package com.telmelin.app.ui.player

private object NoOpAction2 : () -> Unit {
    override fun invoke() = Unit
}
