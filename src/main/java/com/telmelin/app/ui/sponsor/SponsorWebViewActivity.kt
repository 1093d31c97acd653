package com.telmelin.app.ui.sponsor

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import com.telmelin.app.ui.theme.StreamfitTheme
import com.telmelin.app.util.SponsorAdManager

class SponsorWebViewActivity : ComponentActivity() {

    private var hasClickedState = false
    private var remainingSecondsState = 30
    private var isCompletedState = false
    private var isHumanVerificationState = false
    private var durationClickedState = 10

    // Own WebView reference so it can be destroyed properly in onDestroy()
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val targetUrl = (intent.getStringExtra("EXTRA_TARGET_URL") ?: SponsorAdManager.getSponsorUrl())!!
        val isDownloadAd = intent.getBooleanExtra("EXTRA_IS_DOWNLOAD_AD", false)
        val durationClicked = intent.getIntExtra("EXTRA_DURATION_CLICKED", SponsorAdManager.durationClickedSeconds).coerceAtLeast(3)
        val durationNoClick = intent.getIntExtra("EXTRA_DURATION_NO_CLICK", SponsorAdManager.durationNoClickSeconds).coerceAtLeast(5)

        durationClickedState = durationClicked
        remainingSecondsState = durationNoClick

        // Intercept back press based on click state
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    isHumanVerificationState -> {
                        Toast.makeText(this@SponsorWebViewActivity, "⚠️ Please complete human verification below first!", Toast.LENGTH_SHORT).show()
                    }
                    isCompletedState -> {
                        finish()
                    }
                    !hasClickedState -> {
                        Toast.makeText(
                            this@SponsorWebViewActivity,
                            "⚠️ Click any ad (${durationClickedState}s) or wait (${remainingSecondsState}s)!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    else -> {
                        Toast.makeText(
                            this@SponsorWebViewActivity,
                            "⚠️ Click detected! Please wait $remainingSecondsState seconds.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })

        setContent {
            StreamfitTheme {
                SponsorWebScreen(
                    targetUrl = targetUrl,
                    durationClicked = durationClicked,
                    durationNoClick = durationNoClick,
                    onStateUpdate = { clicked, seconds, completed, verifying ->
                        hasClickedState = clicked
                        remainingSecondsState = seconds
                        isCompletedState = completed
                        isHumanVerificationState = verifying
                    },
                    onFinishSkip = { wasClicked ->
                        // Only non-download ads count as an ad unlock
                        if (!isDownloadAd) {
                            SponsorAdManager.recordAdUnlock()
                        }
                        // Record event for click tracking
                        val eventType = "click"
                        val sponsorName = if (wasClicked) {
                            if (isDownloadAd) "download_ad_clicked_${durationClicked}s" else "ad_clicked_${durationClicked}s"
                        } else {
                            if (isDownloadAd) "download_ad_timeout_${durationNoClick}s" else "ad_timeout_${durationNoClick}s"
                        }
                        SponsorAdManager.recordSponsorEvent(this@SponsorWebViewActivity, eventType, sponsorName)
                        setResult(Activity.RESULT_OK)
                        finish()
                    },
                    onWebViewCreated = { wv -> webView = wv }
                )
            }
        }
    }

    /**
     * Stops and destroys the WebView before the Activity is destroyed.
     */
    override fun onDestroy() {
        runCatching {
            webView?.stopLoading()
            webView?.clearHistory()
            webView?.removeAllViews()
            webView?.destroy()
        }
        webView = null
        super.onDestroy()
    }
}
