/*
 * Asks the user to let downloads keep running in the background (exempt from battery
 * optimization). The confirm button, labelled by AllowButtonLabel, runs onConfirm; "Not now",
 * Back and an outside tap run onDismiss.
 */
package com.telmelin.app.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.bgSurface
import com.telmelin.app.ui.theme.textMuted
import com.telmelin.app.ui.theme.textPrimary
import com.telmelin.app.ui.theme.textSecondary

@Composable
fun BackgroundDownloadPermissionDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = bgSurface,
        title = { Text("Download in the background", color = textPrimary) },
        text = {
            Text(
                "Allow the app to run in the background so downloads continue while the screen is off.",
                color = textSecondary
            )
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = accentEmerald),
                content = AllowButtonLabel
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Not now", color = textMuted) }
        }
    )
}
