/*
 * Click action for the primary button: it may open a link, then it closes the popup.
 */
package com.telmelin.app.ui.components

import android.content.Context

import com.telmelin.app.util.AppNoticePopupManager

/** Primary button: opens the btn1 link (if any), then closes the popup. */
internal class OpenUrlAndDismissAction(
    private val btn1Url: String,
    private val context: Context,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A blank URL skips opening, so the button only closes the popup.
        if (btn1Url.isNotBlank()) AppNoticePopupManager.openExternalUrl(context, btn1Url)
        // Runs whether or not a link was opened.
        onDismiss()
    }
}
