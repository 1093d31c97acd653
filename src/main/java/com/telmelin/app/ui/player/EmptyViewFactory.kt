/*
 * Supplies a fresh, blank View built from whatever Context is passed in.
 */
package com.telmelin.app.ui.player

import android.content.Context
import android.view.View

internal object EmptyViewFactory : (Context) -> View {
    override fun invoke(ctx: Context): View = View(ctx)
}
