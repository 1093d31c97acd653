/*
 * Handles the sponsor WebView's navigation and page events. Each page start and finish reinjects
 * the click detector, and each finish runs the shared verification check with the screen's state
 * objects. Web URLs stay in the WebView, while other schemes go to Android activities and may
 * count as an ad click. Because the states are shared with SponsorWebScreen, writes here drive its
 * countdown and banner. A render process crash removes the view and clears activeWebView, which
 * stops the screen's periodic check.
 */
package com.telmelin.app.ui.sponsor

import android.content.Intent
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.telmelin.app.util.linkIntent
import kotlin.jvm.internal.Ref

class SponsorWebViewClient(
    private val registerClick: () -> Unit,
    private val pageLoadTime: Ref.LongRef,
    private val isHumanVerificationActive: MutableState<Boolean>,
    private val injectScript: String,
    private val isComplete: MutableState<Boolean>,
    private val verificationCooldownUntilMs: MutableLongState,
    private val consecutiveClearChecks: MutableIntState,
    private val isVerifyingProgress: MutableState<Boolean>,
    private val verifyingStartMs: MutableLongState,
    private val durationClicked: Int,
    private val hasClicked: MutableState<Boolean>,
    private val secondsRemaining: MutableIntState,
    private val activeWebView: MutableState<WebView?>,
    private val targetUrl: String
) : WebViewClient() {

    /**
     * Any navigation made with a gesture counts as a click unless verification is showing.
     * registerClick ignores repeats, so the second call below does no harm.
     */
    private fun handleUrl(view: WebView?, url: String, hasGesture: Boolean): Boolean {
        if (hasGesture && !isHumanVerificationActive.value) {
            registerClick()
        }

        // Returning false lets the WebView load http and https URLs itself.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false
        }

        if (!isHumanVerificationActive.value) {
            // A non-web link without a gesture still counts if it comes more than 2.5 s after the
            // page started. For example, 3000 ms after the start counts, while 1000 ms after does
            // not.
            if (hasGesture || (System.currentTimeMillis() - pageLoadTime.element > 2500L)) {
                registerClick()
            }
        }

        // Returning true keeps the WebView from loading the scheme itself. startActivity throws
        // when no activity matches, which leads to the fallbacks.
        return try {
            val intent = linkIntent(url)
            // As from a browser, only activities that accept links from the web may open
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            view?.context?.startActivity(intent)
            true
        } catch (e: Exception) {
            try {
                if (url.startsWith("intent://")) {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                    if (!fallbackUrl.isNullOrBlank()) {
                        view?.loadUrl(fallbackUrl)
                        return true
                    }
                } else if (url.startsWith("market://details?id=")) {
                    val packageName = url.substringAfter("market://details?id=").substringBefore("&")
                    view?.loadUrl("https://play.google.com/store/apps/details?id=$packageName")
                }
            } catch (fallbackEx: Exception) {
                // Ignore fallback errors
            }
            true
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // This start time feeds handleUrl's 2.5 s rule.
        pageLoadTime.element = System.currentTimeMillis()
        view?.evaluateJavascript(injectScript, null)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        view?.evaluateJavascript(injectScript, null)

        // Re-check the loaded page for a human verification challenge
        inspectWebViewForVerification(
            isComplete = isComplete,
            verificationCooldownUntilMs = verificationCooldownUntilMs,
            consecutiveClearChecks = consecutiveClearChecks,
            isVerifyingProgress = isVerifyingProgress,
            verifyingStartMs = verifyingStartMs,
            isHumanVerificationActive = isHumanVerificationActive,
            durationClicked = durationClicked,
            hasClicked = hasClicked,
            secondsRemaining = secondsRemaining,
            activeWebView = activeWebView,
            targetUrl = targetUrl,
            webView = view
        )
    }

    /**
     * A missing request or URL is left for the WebView to load.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        return handleUrl(view, url, request.hasGesture())
    }

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // This overload gives no gesture information, so only the 2.5 s rule can count a click
        // here.
        return handleUrl(view, url, false)
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        // Load errors for market and intent URLs are not passed on to the default handler.
        if (failingUrl?.startsWith("market://") == true || failingUrl?.startsWith("intent://") == true) {
            return
        }
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    /**
     * Returning true tells the system the crash was handled, so the app process is not killed.
     * Clearing verification lets a paused countdown run on.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        runCatching {
            (view?.parent as? ViewGroup)?.removeView(view)
            view?.destroy()
        }
        activeWebView.value = null
        isHumanVerificationActive.value = false
        return true
    }
}
