/*
 * The sponsor page: an activity that shows SponsorWebScreen, refuses back until its countdown
 * ends, then records the ad event and returns RESULT_OK. SponsorWebScreen loads the ad in a
 * WebView with the sponsor web clients; inspectWebViewForVerification pauses the countdown while a
 * human verification page shows.
 */
package com.telmelin.app.ui.sponsor

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.telmelin.app.ui.theme.BgDark
import com.telmelin.app.ui.theme.StreamfitTheme
import com.telmelin.app.util.SponsorAdManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

class SponsorWebViewActivity : ComponentActivity() {

    /**
     * These five plain fields are copies of the screen's state and are read only by the back
     * callback to choose its action and message. They are not Compose state, so writing them never
     * recomposes anything; onStatusUpdate refreshes all except durationClickedState, which is set
     * once in onCreate.
     */
    private var hasClickedState = false
    private var remainingSecondsState = 30
    private var isCompletedState = false
    private var isHumanVerificationState = false
    private var durationClickedState = 10

    // Own WebView reference so it can be destroyed properly in onDestroy()
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing target URL extra falls back to SponsorAdManager.sponsorUrl, and the durations
        // fall back to its configured values.
        val targetUrl = intent.getStringExtra("EXTRA_TARGET_URL") ?: SponsorAdManager.sponsorUrl
        val isDownloadAd = intent.getBooleanExtra("EXTRA_IS_DOWNLOAD_AD", false)
        // The floors keep both timers usable: an extra of 0 becomes 3 seconds when clicked and 5
        // seconds when not. Nothing makes durationClicked smaller than durationNoClick;
        // registerClick only ever lowers the time, so a larger clicked value has no effect.
        val durationClicked = intent.getIntExtra("EXTRA_DURATION_CLICKED", SponsorAdManager.durationClickedSeconds).coerceAtLeast(3)
        val durationNoClick = intent.getIntExtra("EXTRA_DURATION_NO_CLICK", SponsorAdManager.durationNoClickSeconds).coerceAtLeast(5)

        // Seeding the fields here lets a back press show the real durations before the screen's
        // first status update arrives.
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
                // The callbacks connect screen and activity: onStatusUpdate mirrors the four
                // screen values into the fields above, onTimerFinished records the event and
                // returns RESULT_OK, and onBindWebView keeps the WebView so onDestroy can tear it
                // down.
                SponsorWebScreen(
                    targetUrl = targetUrl,
                    durationClicked = durationClicked,
                    durationNoClick = durationNoClick,
                    onStatusUpdate = { clicked, seconds, completed, verifying ->
                        hasClickedState = clicked
                        remainingSecondsState = seconds
                        isCompletedState = completed
                        isHumanVerificationState = verifying
                    },
                    onTimerFinished = { wasClicked ->
                        // Only non-download ads count as an ad unlock
                        if (!isDownloadAd) {
                            // Only non-download ads record an ad unlock; every ad, of either kind,
                            // records the sponsor event below.
                            SponsorAdManager.recordAdUnlock()
                        }
                        // Record event for click tracking
                        val eventType = "click"
                        val sponsorName = if (wasClicked) {
                            // The name is built from the configured duration, not the time
                            // actually spent. For example, a clicked normal ad with
                            // durationClicked 10 gives "ad_clicked_10s", and a download ad that
                            // timed out with durationNoClick 30 gives "download_ad_timeout_30s".
                            if (isDownloadAd) "download_ad_clicked_${durationClicked}s" else "ad_clicked_${durationClicked}s"
                        } else {
                            if (isDownloadAd) "download_ad_timeout_${durationNoClick}s" else "ad_timeout_${durationNoClick}s"
                        }
                        SponsorAdManager.recordSponsorEvent(this@SponsorWebViewActivity, eventType, sponsorName)
                        setResult(Activity.RESULT_OK)
                        finish()
                    },
                    onBindWebView = { wv -> webView = wv }
                )
            }
        }
    }

    /**
     * Stops and destroys the WebView before the Activity is destroyed.
     */
    override fun onDestroy() {
        // Each call is inside runCatching, so a failure partway through still lets the reference
        // be cleared and super.onDestroy run. destroy comes last because the view must not be used
        // after it.
        runCatching {
            webView?.stopLoading()
            webView?.clearHistory()
            webView?.removeAllViews()
            webView?.destroy()
        }
        // Dropping the reference keeps the activity from holding a destroyed view.
        webView = null
        super.onDestroy()
    }
}

/**
 * Sponsor web page screen.
 * Loads the target URL in a WebView with a countdown timer:
 *  - If the user clicks an ad → remaining time drops to durationClicked seconds
 *  - If the user does NOT click → durationNoClick seconds run down to 0
 *  - While a human verification challenge is shown the timer is paused
 *  - When the timer hits zero → onTimerFinished is called
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun SponsorWebScreen(
    targetUrl: String,
    durationClicked: Int = 10,
    durationNoClick: Int = 30,
    onStatusUpdate: (Boolean, Int, Boolean, Boolean) -> Unit,
    onTimerFinished: (Boolean) -> Unit,
    onBindWebView: (WebView) -> Unit
) {
    // Each state is held as an object too, to be handed to the web clients and the verification check
    val hasClickedState = remember { mutableStateOf(false) }
    // The by-delegates read and write the same state objects handed to the web clients and to
    // inspectWebViewForVerification, so changes made there recompose this screen and reach the
    // timer loop.
    var hasClicked by hasClickedState
    // The countdown starts at durationNoClick. remember has no key, so a later change to that
    // parameter does not reset it.
    val secondsRemainingState = remember { mutableIntStateOf(durationNoClick) }
    var secondsRemaining by secondsRemainingState
    val isCompleteState = remember { mutableStateOf(false) }
    var isComplete by isCompleteState
    // This state is set by the WebView factory and cleared when the render process dies. It keys
    // the inspection effect and is the view that finishVerificationAndReloadAd reloads.
    val activeWebViewState = remember { mutableStateOf<WebView?>(null) }
    var activeWebView by activeWebViewState
    
    // Human verification (CAPTCHA) challenges state
    val isHumanVerificationActiveState = remember { mutableStateOf(false) }
    // This value is written only by inspectWebViewForVerification and SponsorWebViewClient. Here
    // it is only read, to pause the countdown, block clicks and switch the banner.
    val isHumanVerificationActive by isHumanVerificationActiveState
    
    // Set once the challenge shows progress; the ad is reloaded after a short wait
    val isVerifyingProgressState = remember { mutableStateOf(false) }
    val isVerifyingProgress by isVerifyingProgressState
    // A value of 0 means no start of verification progress has been recorded.
    val verifyingStartMsState = remember { mutableLongStateOf(0L) }

    // This counts "0" verdicts in a row while verification is active. Any other verdict resets it.
    val consecutiveClearChecksState = remember { mutableIntStateOf(0) }
    // This holds a wall-clock time in milliseconds before which verification checks are skipped. 0
    // means no cooldown.
    val verificationCooldownUntilMsState = remember { mutableLongStateOf(0L) }
    // Time of the last page start, read by the web client's click rule
    val pageLoadTime = remember { Ref.LongRef() }

    // Update parent with status changes
    LaunchedEffect(hasClicked, secondsRemaining, isComplete, isHumanVerificationActive) {
        // The effect relaunches whenever one of its four keys changes, and also runs on first
        // composition, so the activity's fields follow every change.
        onStatusUpdate(hasClicked, secondsRemaining, isComplete, isHumanVerificationActive)
    }

    // A click counts only once, and never during verification or after completion. It can lower
    // the remaining time but never raise it. For example, with 25 s left and durationClicked 10,
    // the timer drops to 10. With 7 s left, it stays at 7. The factory keeps the first instance of
    // this lambda, but because it reads through the delegates it always sees current values.
    val registerClick = {
        if (!isHumanVerificationActive && !hasClicked && !isComplete) {
            hasClicked = true
            if (secondsRemaining > durationClicked) {
                secondsRemaining = durationClicked
            }
        }
    }

    // Countdown timer logic
    LaunchedEffect(Unit) {
        // The loop wakes every second. During verification it skips the tick but keeps looping,
        // which pauses the timer without ending it.
        while (true) {
            delay(1000)
            if (!isHumanVerificationActive) {
                // Completing at 1 rather than 0 means the last wait counts as the final second.
                // For example, durationNoClick 5 gives the ticks 5→4→3→2→1 and then completion on
                // the fifth tick, 5 seconds in all. The same branch also handles a value already
                // at 0.
                if (secondsRemaining <= 1) {
                    secondsRemaining = 0
                    isComplete = true
                    delay(500) // let UI show completion
                    // onTimerFinished is passed the click state as it stands at this moment. The
                    // break ensures it is called once, and the Unit key means the loop is never
                    // restarted.
                    onTimerFinished(hasClicked)
                    break
                } else {
                    secondsRemaining -= 1
                }
            }
        }
    }

    // Periodic inspection of verification popups and changes
    LaunchedEffect(activeWebView) {
        // When activeWebView changes, the old loop is cancelled and a new one starts. If it
        // becomes null after a render crash, inspection stops until a new view appears.
        val view = activeWebView ?: return@LaunchedEffect
        // This checks completion only at launch; the check after each pass ends the loop later.
        if (isComplete) return@LaunchedEffect
        
        // The first check waits 800 ms, and the checks then repeat every 800 ms. The script result
        // arrives asynchronously, so each verdict is applied after the call returns.
        delay(800)
        while (true) {
            inspectWebViewForVerification(
                isComplete = isCompleteState,
                verificationCooldownUntilMs = verificationCooldownUntilMsState,
                consecutiveClearChecks = consecutiveClearChecksState,
                isVerifyingProgress = isVerifyingProgressState,
                verifyingStartMs = verifyingStartMsState,
                isHumanVerificationActive = isHumanVerificationActiveState,
                durationClicked = durationClicked,
                hasClicked = hasClickedState,
                secondsRemaining = secondsRemainingState,
                activeWebView = activeWebViewState,
                targetUrl = targetUrl,
                webView = view
            )
            if (isComplete) break
            delay(800)
        }
    }

    // Pulsing glow for the timer border
    val infiniteTransition = rememberInfiniteTransition(label = "timerPulse")
    // The alpha swings from 0.4 to 0.95 over 600 ms and back, forever. It drives only the timer
    // chip's border.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 0.95f,
        animationSpec = infiniteRepeatable(
            animation = tween(600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glowAlpha"
    )

    val alertRed = Color(0xFFFF1E3C)
    val alertRedDark = Color(0xFFB80024)
    val alertYellow = Color(0xFFFFE600)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDark)
    ) {
        // Top Verification/Timer Banner
        if (isHumanVerificationActive) {
            // The red banner replaces the timer bar while verification is active.
            // isVerifyingProgress switches its text between asking for the challenge and
            // announcing the coming reload.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                alertRed,
                                alertRedDark
                            )
                        )
                    )
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = if (isVerifyingProgress) "VERIFYING... RELOADING AD" else "HUMAN VERIFICATION REQUIRED",
                        color = Color.White,
                        fontSize = 15.5.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.weight(1f),
                        letterSpacing = 0.5.sp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = Color(0xFF5A0010),
                        border = BorderStroke(1.5.dp, alertYellow)
                    ) {
                        Text(
                            text = if (isVerifyingProgress) "WAIT..." else "PAUSED",
                            color = alertYellow,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Black,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            letterSpacing = 0.6.sp
                        )
                    }
                }
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = if (isVerifyingProgress) 
                        "Verification detected! Reloading sponsor ad automatically..."
                    else 
                        "Timer is paused! Please complete the human verification below so the ad can load and unlock your video.",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start,
                    modifier = Modifier.fillMaxWidth(),
                    lineHeight = 17.sp
                )
                // The tap hint is shown only while the user still has to act.
                if (!isVerifyingProgress) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = Color(0xFF5A0010),
                        border = BorderStroke(1.5.dp, alertYellow)
                    ) {
                        Text(
                            text = "↓  TAP VERIFY IN THE BOX BELOW  ↓",
                            color = alertYellow,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Black,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                            letterSpacing = 0.6.sp
                        )
                    }
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(alertYellow)
            )
        } else {
            // Top Timer Status Bar
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF0F1728),
                shadowElevation = 8.dp
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = if (hasClicked) "⚡" else "💖",
                            fontSize = 18.sp
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Column {
                            Text(
                                text = "NXLY Stream • Sponsor Center",
                                color = Color.White,
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // The status line picks completion first, then click, then the hint
                            // that shows durationClicked.
                            Text(
                                text = if (isComplete) {
                                    "Completed successfully! Returning..."
                                } else if (hasClicked) {
                                    "✅ Click detected! Please wait ${secondsRemaining}s..."
                                } else {
                                    "💡 Click any ad to finish in ${durationClicked}s"
                                },
                                color = if (isComplete || hasClicked) Color(0xFF00F5D4) else Color(0xFFA0AEC0),
                                fontSize = 11.sp
                            )
                        }
                    }

                    // Pulsing Timer countdown with dynamic color
                    val displayColor = if (isComplete) Color(0xFF00F5D4) else if (hasClicked) Color(0xFF00F5D4) else Color(0xFFFF2A54)

                    Box(
                        modifier = Modifier
                            .border(
                                width = 1.dp,
                                color = displayColor.copy(alpha = pulseAlpha),
                                shape = RoundedCornerShape(20.dp)
                            )
                            .background(
                                color = displayColor.copy(alpha = 0.15f),
                                shape = RoundedCornerShape(20.dp)
                            )
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The chip follows the same order as the status line: done, then the
                        // clicked countdown, then the unclicked countdown.
                        Text(
                            text = if (isComplete) "✅ Done!" else if (hasClicked) "⚡ ${secondsRemaining}s" else "⏳ ${secondsRemaining}s",
                            color = displayColor,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // Embedded WebView showing the sponsor page
        AndroidView(
            factory = { context ->
                try {
                    // The factory runs once, when the AndroidView first enters composition, so the
                    // clients and bridge built here keep the state objects and registerClick from
                    // that moment.
                    WebView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        
                        settings.apply {
                            // JavaScript is needed for the injected click detector and for
                            // VERIFICATION_INSPECT_JS. Without it, clicks inside the page would
                            // not be reported and the checks would return no verdict.
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            databaseEnabled = true
                            useWideViewPort = true
                            loadWithOverviewMode = true
                            // Pages loaded over HTTPS may load HTTP subresources.
                            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                            // Every request from this view sends the fixed user agent string below
                            // instead of the WebView default.
                            userAgentString = "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
                        }

                        // Bridge called by the injected click detector
                        addJavascriptInterface(WebClickBridge { registerClick() }, "AndroidBridge")

                        // The window flag makes repeated injection, at page start and again at
                        // page finish, attach only one listener per document. Listening in the
                        // capture phase sees clicks before page handlers can stop them. isTrusted
                        // skips clicks dispatched by scripts, so only real taps reach the bridge.
                        val clickDetectorJs = """
                            (function() {
                                if (window.__clickDetectorAttached) return;
                                window.__clickDetectorAttached = true;
                                function report() {
                                    try {
                                        if (window.AndroidBridge && window.AndroidBridge.onAdClicked) {
                                            window.AndroidBridge.onAdClicked();
                                        }
                                    } catch(e){}
                                }
                                document.addEventListener('click', function(e) {
                                    if (e.isTrusted) {
                                        report();
                                    }
                                }, true);
                            })();
                        """.trimIndent()

                        // Injects the click reporting script on each page start and finish, checks
                        // loaded pages for verification, and counts user navigations as ad clicks
                        webViewClient = SponsorWebViewClient(
                            registerClick = registerClick,
                            pageLoadTime = pageLoadTime,
                            isHumanVerificationActive = isHumanVerificationActiveState,
                            injectScript = clickDetectorJs,
                            isComplete = isCompleteState,
                            verificationCooldownUntilMs = verificationCooldownUntilMsState,
                            consecutiveClearChecks = consecutiveClearChecksState,
                            isVerifyingProgress = isVerifyingProgressState,
                            verifyingStartMs = verifyingStartMsState,
                            durationClicked = durationClicked,
                            hasClicked = hasClickedState,
                            secondsRemaining = secondsRemainingState,
                            activeWebView = activeWebViewState,
                            targetUrl = targetUrl
                        )

                        // Popup windows opened by the user count as an ad click
                        webChromeClient = SponsorWebChromeClient(RegisterClickAction(registerClick), isHumanVerificationActiveState)

                        // Setting activeWebView starts the inspection effect and gives the reload
                        // a target. onBindWebView hands the same view to the activity for
                        // onDestroy.
                        activeWebView = this
                        onBindWebView(this)

                        // Load target sponsor URL
                        loadUrl(targetUrl)
                    }
                } catch (t: Throwable) {
                    // If the WebView cannot be created, an empty View takes its place.
                    // activeWebView then stays null, so no inspection runs, but the countdown
                    // still completes.
                    View(context)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .then(
                    if (isHumanVerificationActive) {
                        // The red frame marks the page area during verification.
                        Modifier.border(3.dp, alertRed)
                    } else {
                        Modifier
                    }
                )
        )
    }
}

/**
 * Checks the page in [webView] for a human verification challenge and moves the sponsor screen's
 * state on from the verdict. Called by SponsorWebScreen's periodic check and by
 * SponsorWebViewClient after each page load, with the screen's states.
 */
fun inspectWebViewForVerification(
    isComplete: MutableState<Boolean>,
    verificationCooldownUntilMs: MutableLongState,
    consecutiveClearChecks: MutableIntState,
    isVerifyingProgress: MutableState<Boolean>,
    verifyingStartMs: MutableLongState,
    isHumanVerificationActive: MutableState<Boolean>,
    durationClicked: Int,
    hasClicked: MutableState<Boolean>,
    secondsRemaining: MutableIntState,
    activeWebView: MutableState<WebView?>,
    targetUrl: String,
    webView: WebView?
) {
    // This ends a verification: it clears every verification value and also resets hasClicked, so
    // a click after the reload counts again. It raises the remaining time to at least
    // durationClicked; for example, 4 s left with durationClicked 10 becomes 10, while 22 s stays
    // 22.
    fun finishVerificationAndReloadAd() {
        isHumanVerificationActive.value = false
        isVerifyingProgress.value = false
        verifyingStartMs.longValue = 0L
        consecutiveClearChecks.intValue = 0
        hasClicked.value = false

        // Give at least durationClicked seconds after the reload
        if (secondsRemaining.intValue < durationClicked) {
            secondsRemaining.intValue = durationClicked
        }

        // Set cooldown of 2.5s to ignore challenge if it's still lingering in background
        verificationCooldownUntilMs.longValue = System.currentTimeMillis() + 2500L

        // The reload uses the current activeWebView rather than the inspected view. When that
        // state is null, as after a render crash, nothing is reloaded. stopLoading first abandons
        // the challenge page's load.
        val webViewRef = activeWebView.value
        if (webViewRef != null) {
            try {
                webViewRef.stopLoading()
                webViewRef.loadUrl(targetUrl)
            } catch (t: Throwable) {
                // ignore errors
            }
        }
    }

    // This runs inside the evaluateJavascript callback, after the script finishes. That is why it
    // repeats the cooldown and completion checks the caller already made.
    fun handleVerificationState(verdict: String) {
        val currentNow = System.currentTimeMillis()
        if (currentNow < verificationCooldownUntilMs.longValue || isComplete.value) return

        when (verdict) {
            "VERIFYING" -> {
                // The first VERIFYING verdict records the start time. A later one, 3500 ms or more
                // after it, ends the verification. With only the 800 ms checks, that is the fifth
                // check after the start, at 4000 ms.
                consecutiveClearChecks.intValue = 0
                isHumanVerificationActive.value = true
                if (!isVerifyingProgress.value) {
                    isVerifyingProgress.value = true
                    verifyingStartMs.longValue = currentNow
                } else if (verifyingStartMs.longValue > 0L && currentNow - verifyingStartMs.longValue >= 3500L) {
                    finishVerificationAndReloadAd()
                }
            }
            "CHALLENGE" -> {
                // A challenge verdict discards any progress, so the timing starts again the next
                // time progress is seen.
                consecutiveClearChecks.intValue = 0
                isVerifyingProgress.value = false
                verifyingStartMs.longValue = 0L
                isHumanVerificationActive.value = true
            }
            "VERIFIED" -> {
                // VERIFIED acts only while verification is already active. It shares
                // verifyingStartMs with VERIFYING, so it keeps an earlier start. From a fresh
                // start, the check at 800 ms waits and the one at 1600 ms passes the 1200 ms mark
                // and reloads.
                consecutiveClearChecks.intValue = 0
                if (isHumanVerificationActive.value) {
                    if (!isVerifyingProgress.value) {
                        isVerifyingProgress.value = true
                        verifyingStartMs.longValue = currentNow
                    } else if (verifyingStartMs.longValue > 0L && currentNow - verifyingStartMs.longValue >= 1200L) {
                        finishVerificationAndReloadAd()
                    }
                }
            }
            else -> {
                // Challenge no longer detected: two clear checks in a row end the verification
                if (isHumanVerificationActive.value) {
                    // Only "0" verdicts reach here. Two in a row end verification; while
                    // verification is not active, "0" changes nothing.
                    consecutiveClearChecks.intValue++
                    if (consecutiveClearChecks.intValue >= 2) {
                        finishVerificationAndReloadAd()
                    }
                }
            }
        }
    }

    // No script runs without a view or after completion.
    if (webView == null || isComplete.value) return
    // During the cooldown after a reload, the script is not run at all.
    if (System.currentTimeMillis() < verificationCooldownUntilMs.longValue) return

    try {
        // evaluateJavascript returns the script's value as a JSON string, so the quotes are
        // stripped: "\"CHALLENGE\"" becomes CHALLENGE. A null result counts as "0". Unknown
        // strings fall into the clear-check branch.
        webView.evaluateJavascript(VERIFICATION_INSPECT_JS) { result ->
            val verdict = result?.trim()?.replace("\"", "") ?: "0"
            handleVerificationState(verdict)
        }
    } catch (t: Throwable) {
        // ignore errors
    }
}

/**
 * Script that reads a page for a human verification challenge: "0" for none, else "CHALLENGE",
 * "VERIFYING" or "VERIFIED". Also run by the player's SandboxedAdWebView.
 */
val VERIFICATION_INSPECT_JS = """

    (function() {
      try {
        var href = (window.location.href || '').toLowerCase();
        var title = (document.title || '').toLowerCase();
        var bodyText = ((document.body && document.body.innerText) ? document.body.innerText : '').toLowerCase();
        var combined = title + ' ' + bodyText;

        var challengePhrases = [
          'verify you are human',
          'protected by adex',
          'adex is an online traffic quality check',
          'confirm that you are not a robot',
          'verify that you are not a robot',
          'please check the box to confirm',
          'check the box to confirm',
          'please verify you are a human',
          'human verification',
          'complete the security check',
          'checking if the site connection is secure',
          'just a moment...'
        ];

        var hasChallenge = false;
        for (var i = 0; i < challengePhrases.length; i++) {
          if (combined.indexOf(challengePhrases[i]) !== -1) {
            hasChallenge = true;
            break;
          }
        }

        if (
          !hasChallenge && (
            href.indexOf('adex.com') !== -1 ||
            href.indexOf('challenges.cloudflare.com') !== -1 ||
            href.indexOf('/cdn-cgi/challenge') !== -1
          )
        ) {
          hasChallenge = true;
        }

        if (!hasChallenge) {
          var frames = document.querySelectorAll('iframe');
          for (var j = 0; j < frames.length; j++) {
            var f = frames[j];
            var src = (f.getAttribute('src') || '').toLowerCase();
            var r = f.getBoundingClientRect();
            if (r.width >= 140 && r.height >= 55) {
              if (
                src.indexOf('adex.com') !== -1 ||
                src.indexOf('challenges.cloudflare.com') !== -1 ||
                src.indexOf('hcaptcha.com/captcha') !== -1 ||
                src.indexOf('recaptcha/api2/anchor') !== -1 ||
                src.indexOf('recaptcha/api2/bframe') !== -1
              ) {
                hasChallenge = true;
                break;
              }
            }
          }
        }

        if (!hasChallenge) return '0';

        // Check if the real human user already completed or triggered verification on this screen
        if (
          combined.indexOf('verification successful') !== -1 ||
          combined.indexOf('verification complete') !== -1 ||
          combined.indexOf('you are verified') !== -1 ||
          combined.indexOf('human verified') !== -1 ||
          /\bverified\b/.test(bodyText)
        ) {
          return 'VERIFIED';
        }

        if (
          /\bverifying\b/.test(bodyText) ||
          document.querySelector('input[type="checkbox"]:checked') !== null ||
          document.querySelector('[aria-checked="true"]') !== null
        ) {
          return 'VERIFYING';
        }

        return 'CHALLENGE';
      } catch (e) {
        return '0';
      }
    })();

""".trimIndent()
