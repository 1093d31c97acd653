/*
 * Wraps the navigation callback as a Function0 and forwards each invocation unchanged.
 */
package com.telmelin.app.ui.home

class OnNavigateToLiveEventsClick(
    private val onNavigateToLiveEvents: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onNavigateToLiveEvents.invoke()
    }
}
