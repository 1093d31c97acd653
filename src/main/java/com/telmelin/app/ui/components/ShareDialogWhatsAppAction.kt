/*
 * Sends a plain-text share intent aimed at one messaging app's package. If that launch throws, it
 * sends the same text through the system chooser instead, and the dialog is dismissed either way.
 */
package com.telmelin.app.ui.components

import android.content.Context
import android.content.Intent

internal class ShareDialogWhatsAppAction(
    private val context: Context,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                // Limiting the intent to one package makes startActivity throw when that app is
                // not installed, which sends control into the catch branch.
                setPackage("com.whatsapp")
                putExtra(
                    Intent.EXTRA_TEXT,
                    "\uD83C\uDFAC Watch thousands of Movies, TV Shows & Live TV channels in HD for FREE on Vidora!\n\nDownload the app now: https://vidora.example/download",
                )
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // Fallback to the generic share chooser
            val fallbackIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(
                    Intent.EXTRA_TEXT,
                    "\uD83C\uDFAC Watch thousands of Movies, TV Shows & Live TV channels in HD for FREE on Vidora!\n\nDownload the app now: https://vidora.example/download",
                )
            }
            context.startActivity(Intent.createChooser(fallbackIntent, "Share Vidora via"))
        }
        onDismiss()
    }
}
