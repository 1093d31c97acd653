/*
 * No-argument callback for the dismiss action of the background-permission dialog, sharing the
 * dialog's Compose state flag.
 */
package com.telmelin.app.ui.details

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telmelin.app.util.BackgroundDownloadHelper

/** Dismisses the battery-permission prompt without requesting whitelist access. */
internal class DismissBackgroundPermissionDialog(
    private val context: Context,
    private val showBgPermissionDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBgPermissionDialog.value = false
        // Records the prompt as shown just as the accept path does, so either choice leaves this
        // flag set.
        BackgroundDownloadHelper.setPromptedInitialPermission(context, true)
    }
}
