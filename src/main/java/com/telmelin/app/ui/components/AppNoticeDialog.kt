/*
 * Shows a notice popup whose title, text, image, buttons and cancel option default to the values
 * held by AppNoticePopupManager, so a caller usually only supplies onDismiss. The dialog wraps a
 * rounded Surface with a gradient border and passes every value on to NoticeDialogContent, which
 * lays out the parts. The showCancel flag alone decides whether Back or an outside tap can close
 * the popup.
 */
package com.telmelin.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.telmelin.app.ui.theme.accentBlue
import com.telmelin.app.ui.theme.accentCyan
import com.telmelin.app.ui.theme.bgSurface
import com.telmelin.app.util.AppNoticePopupManager

/**
 * Notice popup.
 * Holds an image (optional), scrollable content, the primary button btn1,
 * the secondary button btn2 (optional) and a cancel button (when closing is allowed).
 * Back or a tap outside closes it only when showCancel = true.
 */
@Composable
fun AppNoticeDialog(
    title: String = AppNoticePopupManager.title,
    message: String = AppNoticePopupManager.message,
    imageUrl: String = AppNoticePopupManager.imageUrl,
    btn1Text: String = AppNoticePopupManager.btn1Text,
    btn1Url: String = AppNoticePopupManager.btn1Url,
    btn2Enabled: Boolean = AppNoticePopupManager.btn2Enabled,
    btn2Text: String = AppNoticePopupManager.btn2Text,
    btn2Url: String = AppNoticePopupManager.btn2Url,
    showCancel: Boolean = AppNoticePopupManager.showCancel,
    cancelText: String = AppNoticePopupManager.cancelText,
    onDismiss: () -> Unit,
) {
    // The context is read here during composition and passed down with the button URLs, because
    // composition locals cannot be read from click callbacks.
    val context = LocalContext.current
    // Created once for this dialog and handed to NoticeDialogContent so that a long message can
    // scroll.
    val scrollState = rememberScrollState()

    // With showCancel false, the properties stop Back and outside taps from requesting dismissal,
    // and the callback checks the flag again, so closing is left to the content's own actions.
    Dialog(
        onDismissRequest = { if (showCancel) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = showCancel,
            dismissOnClickOutside = showCancel,
        ),
    ) {
        // The 8dp side padding keeps a gap to the window edges. The border gradient runs
        // diagonally from half-opaque cyan to nearly transparent white.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            shape = RoundedCornerShape(24.dp),
            color = bgSurface,
            shadowElevation = 24.dp,
            border = BorderStroke(
                1.dp,
                Brush.linearGradient(
                    listOf(
                        accentCyan.copy(alpha = 0.5f),
                        accentBlue.copy(alpha = 0.3f),
                        Color.White.copy(alpha = 0.08f),
                    )
                ),
            ),
        ) {
            // onDismiss is passed without the showCancel guard, so actions inside the content can
            // close the popup even when Back and outside taps cannot.
            NoticeDialogContent(
                showCancel = showCancel,
                imageUrl = imageUrl,
                title = title,
                message = message,
                scrollState = scrollState,
                onDismiss = onDismiss,
                btn2Enabled = btn2Enabled,
                btn2Text = btn2Text,
                btn1Url = btn1Url,
                context = context,
                btn1Text = btn1Text,
                btn2Url = btn2Url,
                cancelText = cancelText,
            )
        }
    }
}
