/*
 * No-argument callback for the accept action of the background-permission dialog. It hides the
 * dialog through shared Compose state, marks the initial prompt as shown, starts the
 * battery-optimization request, then shows a toast.
 */
package com.telmelin.app.ui.details

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telmelin.app.util.BackgroundDownloadHelper

/** Opens the system battery-optimization screen and records that the initial permission prompt was shown. */
internal class OpenBackgroundPermissionSettings(
    private val context: Context,
    private val showBgPermissionDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Clearing the shared flag lets the composable that reads it stop drawing the dialog.
        showBgPermissionDialog.value = false
        BackgroundDownloadHelper.setPromptedInitialPermission(context, true)
        BackgroundDownloadHelper.requestIgnoreBatteryOptimization(context)
        android.widget.Toast.makeText(
            context,
            "Background permission opened. Please select 'Allow'.",
            android.widget.Toast.LENGTH_LONG
        ).show()
    }
}
