/*
 * Copies the download link to the clipboard as plain text, confirms with a short toast, then
 * dismisses the dialog.
 */
package com.telmelin.app.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

internal class ShareDialogCopyLinkAction(
    private val context: Context,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The first argument is only the clip's user-visible label, and the second is the text
        // actually copied.
        val clip = ClipData.newPlainText("Vidora App Link", "https://vidora.example/download")
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "App download link copied to clipboard!", Toast.LENGTH_SHORT).show()
        onDismiss()
    }
}
