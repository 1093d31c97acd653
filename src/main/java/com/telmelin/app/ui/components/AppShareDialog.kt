/*
 * Dialog that invites the user to share the app: a title, the feature pills, and three ways to
 * send the download link (WhatsApp, copy to clipboard, the system chooser). Each action closes
 * the dialog itself.
 */
package com.telmelin.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.telmelin.app.ui.theme.accentCyan
import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.bgCard
import com.telmelin.app.ui.theme.bgSurface
import com.telmelin.app.ui.theme.textMuted

/**
 * Drawn in this order in a single Row that neither wraps nor scrolls, so every label has to fit
 * across the dialog's width.
 */
private val sharePills = listOf("HD Movies", "TV Shows", "Live TV", "Free")

/**
 * onDismiss is wired to three places: Back or an outside tap, the Close button, and each share
 * action builder, which receives it so it can close the dialog after acting.
 */
@Composable
fun AppShareDialog(onDismiss: () -> Unit) {
    // Captured during composition and handed to the action builders, because their click lambdas
    // run later, outside composition.
    val context = LocalContext.current
    // Dialog keeps the Surface at its content size; nothing here sets a width, so the widest child
    // decides it.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = bgSurface,
            border = BorderStroke(1.dp, accentCyan.copy(alpha = 0.4f)),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The title is fixed text, not a parameter.
                Text("Share Vidora", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    "Invite your friends to watch Movies, TV Shows & Live TV for free.",
                    color = textMuted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // ShareDialogPillContent(pill) returns a composable lambda, and the trailing
                    // () calls it at once inside the Surface. RoundedCornerShape(50) is 50
                    // percent, which gives each pill fully round ends.
                    sharePills.forEach { pill ->
                        Surface(shape = RoundedCornerShape(50), color = bgCard) { ShareDialogPillContent(pill)() }
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                // The builder runs on every recomposition, and the function it returns becomes
                // onClick. Its dismissal comes from the onDismiss handed to it, not from this call
                // site.
                Button(
                    onClick = ShareDialogWhatsAppAction(context, onDismiss),
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = accentEmerald),
                ) { Text("Share on WhatsApp", color = Color.White) }
                OutlinedButton(
                    onClick = ShareDialogCopyLinkAction(context, onDismiss),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Copy Link", color = Color.White) }
                OutlinedButton(
                    onClick = ShareDialogGenericAction(context, onDismiss),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("More Options", color = Color.White) }
                // Close is the only button that calls onDismiss directly, matching Back and an
                // outside tap.
                TextButton(onClick = onDismiss) { Text("Close", color = textMuted) }
            }
        }
    }
}
