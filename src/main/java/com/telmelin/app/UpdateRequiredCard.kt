/*
 * Renders the body of the mandatory update dialog as a centered column. It shows a badge, a title,
 * a version line and an explanation, then release notes when present and a progress bar while a
 * download runs, followed by three buttons. The caller owns isDownloading: the card reads it to
 * decide whether to show the progress block, and hands it, with context and info, to
 * UpdateNowAction and UpdateNowLabel. This card has no dialog-visibility state of its own, so
 * Close ends the activity instead of hiding anything.
 */
package com.telmelin.app

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.textSecondary

/**
 * Card body for the update-required dialog: badge, title,
 * version change, description, optional release notes, download progress,
 * and the action buttons (update, download in browser, close).
 */
@Composable
fun ColumnScope.UpdateRequiredCard(
    info: com.telmelin.app.data.model.AppVersionInfo,
    isDownloading: androidx.compose.runtime.MutableState<Boolean>,
    context: android.content.Context,
    activity: ComponentActivity?,
) {
    // The inner Column adds 22 dp padding and centers every child horizontally; each Spacer below
    // sets the gap above the element that follows it.
    androidx.compose.foundation.layout.Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .padding(22.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
    ) {
        // Version badge
        androidx.compose.material3.Surface(
            shape = androidx.compose.foundation.shape.RoundedCornerShape(50),
            color = androidx.compose.ui.graphics.Color(0xFFE50914).copy(alpha = 0.15f),
            border = androidx.compose.foundation.BorderStroke(1.dp, androidx.compose.ui.graphics.Color(0xFFE50914).copy(alpha = 0.5f)),
        ) {
            UpdateBadgeContent()
        }

        Spacer(Modifier.height(14.dp))

        Text(
            text = "App Update Required",
            color = androidx.compose.ui.graphics.Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )

        Spacer(Modifier.height(4.dp))

        // Only the target version comes from data; the left side is a fixed literal, so
        // versionName 1.2.0 shows "v1.0.37 ➔ v1.2.0".
        Text(
            text = "v1.0.37 ➔ v${info.versionName}",
            color = accentEmerald,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )

        Spacer(Modifier.height(12.dp))

        Text(
            text = "This update is required to continue streaming movies and live TV. Please update the app to proceed.",
            color = textSecondary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )

        // Copying releaseNotes into a local gives the null check a stable value to smart-cast, so
        // notes can be passed below as a non-null String.
        val notes = info.releaseNotes
        // Null, empty or whitespace-only notes skip the whole section, including its leading
        // spacer, so no empty box is drawn.
        if (!notes.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            androidx.compose.material3.Surface(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
                color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.04f),
                border = androidx.compose.foundation.BorderStroke(1.dp, Color.White.copy(0.08f)),
            ) {
                androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(14.dp)) {
                    Text(
                        text = "What's New",
                        color = textSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = notes,
                        color = androidx.compose.ui.graphics.Color.White,
                        fontSize = 12.5.sp,
                        lineHeight = 17.sp,
                    )
                }
            }
        }

        // Progress Indicator if downloading
        if (isDownloading.value) {
            // Reading isDownloading.value in this composition means the bar and message appear as
            // soon as the state turns true, and disappear when it turns false.
            Spacer(Modifier.height(16.dp))
            // No progress value is passed, so this is the indeterminate variant of the bar.
            androidx.compose.material3.LinearProgressIndicator(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth().height(6.dp),
                color = accentEmerald,
                trackColor = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.1f),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Downloading update package in background... Installation will start automatically once downloaded.",
                color = accentEmerald,
                fontSize = 11.5.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
        }

        // This gap always separates the text from the buttons, whichever optional sections were
        // drawn above it.
        Spacer(Modifier.height(18.dp))

        // UPDATE NOW Button
        androidx.compose.material3.Button(
            onClick = UpdateNowAction(context, info, isDownloading),
            modifier = androidx.compose.ui.Modifier.fillMaxWidth().height(44.dp),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                containerColor = accentEmerald,
            ),
        ) {
            // The label receives the MutableState itself rather than its current value, so any
            // read of it happens inside the label's own scope.
            UpdateNowLabel(isDownloading)
        }

        Spacer(Modifier.height(8.dp))

        // Download in Browser button
        androidx.compose.material3.OutlinedButton(
            onClick = OutlinedBrowserAction(context, info),
            modifier = androidx.compose.ui.Modifier.fillMaxWidth().height(40.dp),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
            colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
                contentColor = androidx.compose.ui.graphics.Color.White,
            ),
            border = androidx.compose.foundation.BorderStroke(1.dp, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.25f)),
        ) {
            OutlinedButtonLabel()
        }

        // Close uses a safe call on the nullable activity. With no activity supplied it does
        // nothing; otherwise it finishes the activity rather than just closing the dialog.
        Spacer(Modifier.height(6.dp))

        // CLOSE Button
        androidx.compose.material3.TextButton(
            onClick = { activity?.finish() },
        ) {
            CloseButtonLabel()
        }
    }
}
