/*
 * Checks that SponsorAdManager's placement gates and the player web-view ad follow the ad config
 * fetched from StubServer. The first test turns all five placements on, claims a referral for the
 * device, and then expects every placement to be off and SponsorSupportDialog to cancel itself
 * with no click. The second configures two player web-view URLs and expects the ad view to load
 * the first and then the second after the refresh interval. Both start from freshReferralDevice,
 * and reset refetches an empty config so the shared singleton's state does not leak into later
 * tests.
 */
package com.telmelin.app.ui.sponsor

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.data.waitOnMain
import com.telmelin.app.ui.home.RegisterComponentActivity
import com.telmelin.app.ui.account.freshReferralDevice
import com.telmelin.app.ui.account.otherDeviceCode
import com.telmelin.app.ui.components.SandboxedAdWebView
import com.telmelin.app.ui.components.SponsorSupportDialog
import com.telmelin.app.util.ReferralManager
import com.telmelin.app.util.SponsorAdManager
import com.telmelin.app.util.fetchAdConfig
import com.telmelin.app.util.webViewIn
import com.telmelin.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SponsorGatesTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * RuleChain makes RegisterComponentActivity's statement wrap the compose rule, so it runs
     * before the activity is launched and finishes after it is closed.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * These are the five placement keys the config below enables. The checks run all and any over
     * this list.
     */
    private val placements = listOf("app_launch", "player_start", "livetv", "download_single", "download_turbo")

    @After
    fun reset() {
        // back to the stand-in's defaults (ads off) in the shared manager too, for the tests after
        StubServer.resetSettings()
        // fetchAdConfig waits until configVersion changes, so the next test starts with the
        // manager reloaded from an empty config and not with this test's values.
        fetchAdConfig(context, "{}")
    }

    @Test
    fun vipDeviceSkipsEveryGate() {
        freshReferralDevice(context)
        fetchAdConfig(context, """{"ad":{"enabled":true,"placements":{"app_launch":{"enabled":true},"player_start":{"enabled":true},
            "livetv":{"enabled":true},"download_single":{"enabled":true},"download_turbo":{"enabled":true}}}}""")
        // This is the precondition. The config alone enables every placement, so the all-off check
        // after the claim can only be caused by the claim.
        assertTrue(placements.all { SponsorAdManager.isPlacementEnabled(it) })

        var claimed = false
        // claimReferral answers through a callback, and waitOnMain polls the main thread until
        // that callback reports success.
        ReferralManager.claimReferral(context, otherDeviceCode()) { ok, _ -> claimed = ok }
        waitOnMain("claim") { claimed }
        assertFalse(placements.any { SponsorAdManager.isPlacementEnabled(it) })
        var cancelled = false
        // With a claimed device, the dialog is expected to call onCancel by itself. waitForIdle
        // lets its effects run before the check.
        compose.setContent { SponsorSupportDialog(videoTitle = "Title", onSupportClick = {}, onCancel = { cancelled = true }) }
        compose.waitForIdle()
        assertTrue(cancelled)
    }

    @Test
    fun playerAdViewShowsAndRotatesTheConfiguredUrls() {
        freshReferralDevice(context)
        fetchAdConfig(context, """{"ad":{"player_webview":{"enabled":true,"refresh_seconds":5,
            "urls":["https://uplcm.com/4/player-webview","https://uplcm.com/4/player-webview-2"]}}}""")
        // The test expects this to be true with only player_webview enabled and no top-level
        // ad.enabled key.
        assertTrue(SponsorAdManager.shouldShowPlayerWebView())
        compose.setContent {
            SandboxedAdWebView(SponsorAdManager.playerWebViewUrls, SponsorAdManager.playerWebViewRefreshSeconds, Modifier, onVerificationChanged = {})
        }
        compose.waitForIdle()
        // webViewIn returns the first WebView found depth first, and the !! fails the test if none
        // was created.
        val view = webViewIn(compose.activity.window.decorView)!!
        assertEquals("https://uplcm.com/4/player-webview", shadowOf(view).lastLoadedUrl)
        // refresh_seconds 5 becomes 5,000 ms on the compose clock, and advancing exactly that far
        // is expected to load the second URL.
        compose.mainClock.advanceTimeBy(5_000)
        assertEquals("https://uplcm.com/4/player-webview-2", shadowOf(view).lastLoadedUrl)
    }
}
