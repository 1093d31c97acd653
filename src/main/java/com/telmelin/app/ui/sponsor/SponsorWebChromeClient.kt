/*
 * Treats a new window requested by a user gesture as an ad click unless human verification is
 * showing, then leaves window creation to the default handler, which refuses the window.
 */
package com.telmelin.app.ui.sponsor

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableState

class SponsorWebChromeClient(
    private val registerClick: () -> Unit,
    private val isHumanVerificationActive: MutableState<Boolean>
) : WebChromeClient() {

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        if (isUserGesture && !isHumanVerificationActive.value) {
            registerClick()
        }
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
    }
}
