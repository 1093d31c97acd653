/*
 * A function object for any place that expects a Context-to-View lambda.
 */
package com.telmelin.app.ui.player

import android.content.Context

/** Creates a plain, empty [android.view.View] for the given context. */
internal object PlainViewFactory : (Context) -> android.view.View {
    /**
     * Builds a new View on each call.
     */
    override fun invoke(ctx: Context): android.view.View = android.view.View(ctx)
}
