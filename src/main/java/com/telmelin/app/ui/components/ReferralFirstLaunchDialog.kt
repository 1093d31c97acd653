/*
 * The first-launch referral prompt: a friend's code is claimed through ReferralManager.claimReferral
 * (the server's message shows as a toast and the prompt closes; its error shows under the field),
 * or "I Don't Have Any Referral" records the prompt with markFirstLaunchPrompted and closes it.
 * ReferralClaimField, the code field with its Claim button, is shared with the Account tab.
 */
package com.telmelin.app.ui.components

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.accentGold
import com.telmelin.app.ui.theme.bgDark
import com.telmelin.app.ui.theme.bgSurface
import com.telmelin.app.ui.theme.textPrimary
import com.telmelin.app.ui.theme.textSecondary
import com.telmelin.app.util.ReferralManager

/**
 * onDismiss doubles as the Dialog's onDismissRequest, so closing with Back or an outside tap does
 * not call markFirstLaunchPrompted. Only the no-referral button records the prompt before closing.
 */
@Composable
fun ReferralFirstLaunchDialog(onDismiss: () -> Unit) {
    // Captured here for the toast and markFirstLaunchPrompted, which both run in click callbacks
    // outside composition.
    val context = LocalContext.current
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            shape = RoundedCornerShape(24.dp),
            color = bgSurface,
            shadowElevation = 24.dp,
            border = BorderStroke(1.dp, accentGold.copy(alpha = 0.5f)),
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("🎁 Got a Referral Code?", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = "Enter a friend's code to unlock VIP Premium.",
                    color = textSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                // On success the toast is shown before onDismiss, so it uses the context captured
                // while the dialog was composed. A failed claim keeps the dialog open, with the
                // error under the field.
                ReferralClaimField(onClaimed = { message ->
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                    onDismiss()
                })
                // markFirstLaunchPrompted runs first and onDismiss second, so the prompt is
                // recorded even if the caller stops composing this dialog straight away.
                OutlinedButton(
                    onClick = {
                        ReferralManager.markFirstLaunchPrompted(context)
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = NoReferralButtonLabel,
                )
            }
        }
    }
}

/** A code field and Claim button; the server's error shows under the field, its message goes to [onClaimed]. */
@Composable
internal fun ReferralClaimField(onClaimed: (String) -> Unit) {
    // Passed to claimReferral; read in composition because the Claim click runs outside it.
    val context = LocalContext.current
    // Remembered per call site, so the dialog's field and the Account tab's field each hold their
    // own text, lost when the field leaves composition.
    var code by remember { mutableStateOf("") }
    // null means no error line is drawn.
    var error by remember { mutableStateOf<String?>(null) }
    // True from the Claim tap until claimReferral calls back; while true the button is disabled,
    // so repeated taps cannot start a second claim.
    var isClaiming by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = ReferralCodeExample,
            singleLine = true,
        )
        // The red line appears only after a failed claim and is cleared by the next tap on Claim.
        error?.let { Text(it, color = Color(0xFFFF5C5C), fontSize = 12.sp) }
        // isClaiming is set and the old error cleared before the request starts. The code goes to
        // claimReferral exactly as typed, for example " AB12 " with its spaces; any trimming or
        // empty check happens there.
        Button(
            onClick = {
                isClaiming = true
                error = null
                ReferralManager.claimReferral(context, code) { success, message ->
                    isClaiming = false
                    // Either result resets isClaiming. Success passes the message up and leaves
                    // error null; failure stores the message, which redraws it in red under the
                    // field.
                    if (success) onClaimed(message) else error = message
                }
            },
            enabled = !isClaiming,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = accentEmerald, contentColor = bgDark),
        ) {
            // The label follows isClaiming, so it reads "Claiming..." exactly as long as the
            // button is disabled.
            Text(if (isClaiming) "Claiming..." else "Claim", fontWeight = FontWeight.Bold)
        }
    }
}
