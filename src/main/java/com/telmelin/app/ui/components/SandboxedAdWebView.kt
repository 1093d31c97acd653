/*
 * The player's ad view: a locked-down WebView that shows the player_webview URLs in turn, moving
 * to the next every refreshSeconds. Every 800 ms it reads the page with the sponsor page's
 * verification script and tells the caller whether a human verification challenge is showing;
 * while one is, the rotation holds so the challenge can be completed.
 */
package com.telmelin.app.ui.components

import android.annotation.SuppressLint
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.telmelin.app.ui.sponsor.VERIFICATION_INSPECT_JS
import kotlinx.coroutines.delay

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun SandboxedAdWebView(
    urls: List<String>,
    refreshSeconds: Int,
    modifier: Modifier = Modifier,
    onVerificationChanged: (Boolean) -> Unit
) {
    if (urls.isEmpty()) return
    var index by remember(urls) { mutableIntStateOf(0) }
    var webView by remember { mutableStateOf<WebView?>(null) }
    var isVerification by remember { mutableStateOf(false) }

    LaunchedEffect(isVerification) { onVerificationChanged(isVerification) }

    // Next URL every refreshSeconds, held while a verification challenge is showing
    LaunchedEffect(urls, refreshSeconds) {
        while (true) {
            delay(refreshSeconds.coerceIn(5, 300) * 1000L)
            if (!isVerification) index = (index + 1) % urls.size
        }
    }

    LaunchedEffect(webView, index) {
        webView?.loadUrl(urls[index % urls.size])
    }

    LaunchedEffect(webView) {
        val view = webView ?: return@LaunchedEffect
        while (true) {
            delay(800)
            view.evaluateJavascript(VERIFICATION_INSPECT_JS) { result ->
                val verdict = result?.trim()?.replace("\"", "") ?: "0"
                isVerification = verdict == "CHALLENGE" || verdict == "VERIFYING"
            }
        }
    }

    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    allowFileAccess = false
                    allowContentAccess = false
                    javaScriptCanOpenWindowsAutomatically = false
                    setSupportMultipleWindows(false)
                }
                // Pages stay inside the view: http(s) navigations load here, any other scheme is dropped
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        val scheme = request?.url?.scheme ?: return true
                        return scheme != "http" && scheme != "https"
                    }
                }
                webView = this
            }
        },
        modifier = modifier,
        onRelease = { it.destroy() }
    )
}
