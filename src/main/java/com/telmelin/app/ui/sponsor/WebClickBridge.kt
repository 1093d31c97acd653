/*
 * Receives the page script's click reports and runs the callback on the main thread.
 */
package com.telmelin.app.ui.sponsor

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

class WebClickBridge(private val onUserClick: () -> Unit) {

    /**
     * JavascriptInterface methods are called off the main thread, so each report is posted to the
     * main looper before it touches Compose state.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onAdClicked() {
        mainHandler.post {
            onUserClick()
        }
    }
}
