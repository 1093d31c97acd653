/*
 * Shares the promotional text, with a subject line, through the system chooser and then dismisses
 * the dialog. There is no catch here, so an exception from startActivity reaches the caller and
 * onDismiss does not run.
 */
package com.telmelin.app.ui.components

import android.content.Context
import android.content.Intent

internal class ShareDialogGenericAction(
    private val context: Context,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Vidora - Free Movies & TV Shows")
            putExtra(
                Intent.EXTRA_TEXT,
                "\uD83C\uDFAC Watch thousands of Movies, TV Shows & Live TV channels in HD for FREE on Vidora!\n\nDownload the app now: https://vidora.example/download",
            )
        }
        context.startActivity(Intent.createChooser(intent, "Share Vidora via"))
        onDismiss()
    }
}
