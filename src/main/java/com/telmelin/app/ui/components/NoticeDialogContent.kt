/*
 * Lays out the notice popup: an optional image, the title, the scrollable message, the primary
 * button, an optional second button and, when the popup may be closed, a cancel button.
 */
package com.telmelin.app.ui.components

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telmelin.app.ui.theme.accentCyan
import com.telmelin.app.ui.theme.textMuted
import com.telmelin.app.ui.theme.textSecondary

/**
 * NoticeDialogContent only lays out and forwards. All text, URLs and flags come from the caller,
 * and scrollState is hoisted so the caller owns the message's scroll position. onDismiss is shared
 * by both link buttons and the cancel button. Several parameters share types, such as the String
 * URLs and labels, so callers should pass them by name.
 */
@Composable
internal fun NoticeDialogContent(
    showCancel: Boolean,
    imageUrl: String,
    title: String,
    message: String,
    scrollState: ScrollState,
    onDismiss: () -> Unit,
    btn2Enabled: Boolean,
    btn2Text: String,
    btn1Url: String,
    context: Context,
    btn1Text: String,
    btn2Url: String,
    cancelText: String,
) {
    Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A blank imageUrl skips both the image and its spacer, so the title starts at the top
        // with no gap.
        if (imageUrl.isNotBlank()) {
            // The image always takes the full width at a fixed 150 dp height; Crop fills that box
            // and trims what overflows, and clip rounds the corners.
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(16.dp)),
            )
            Spacer(modifier = Modifier.height(12.dp))
        }
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        // heightIn caps the message at 240 dp, and longer text scrolls inside it, so the buttons
        // below stay on screen. A short message takes only its own height.
        Column(modifier = Modifier.heightIn(max = 240.dp).verticalScroll(scrollState)) {
            Text(message, color = textSecondary, fontSize = 14.sp, lineHeight = 20.sp)
        }
        Spacer(modifier = Modifier.height(16.dp))
        // Button 1 is always drawn, whatever btn1Url holds; only button 2 and cancel are
        // conditional.
        Button(
            onClick = OpenUrlAndDismissAction(btn1Url, context, onDismiss),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = accentCyan),
        ) { Text(btn1Text, color = Color.Black, fontWeight = FontWeight.Bold) }
        // With btn2Enabled false, btn2Text and btn2Url are not used at all.
        if (btn2Enabled) {
            OutlinedButton(
                onClick = OpenUrlAndDismissAction(btn2Url, context, onDismiss),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(btn2Text, color = Color.White) }
        }
        // With showCancel false, no cancel button is drawn and cancelText goes unused.
        if (showCancel) {
            TextButton(onClick = OnDismissAction(onDismiss)) { Text(cancelText, color = textMuted) }
        }
    }
}
