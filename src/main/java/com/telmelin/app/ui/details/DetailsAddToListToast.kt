/*
 * Callback that only shows a short "Added to My List" toast and stores nothing itself.
 */
package com.telmelin.app.ui.details

import android.content.Context
import android.widget.Toast

internal class DetailsAddToListToast(
    private val context: Context,
) : (() -> Unit) {
    override fun invoke() {
        Toast.makeText(context, "Added to My List", Toast.LENGTH_SHORT).show()
    }
}
