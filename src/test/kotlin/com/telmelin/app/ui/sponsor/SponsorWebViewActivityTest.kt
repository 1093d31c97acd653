/*
 * Drives SponsorWebViewActivity through ActivityScenario. The first test launches it with a
 * six-second no-click duration and follows the countdown label on the compose clock. It checks
 * that a back press is refused during the countdown, and that the timeout ends with RESULT_OK and
 * one ad_event posted to StubServer. The second test hands an intent: URL to the web view's client
 * and checks which activity the app asks to start.
 */
package com.telmelin.app.ui.sponsor

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.data.waitOnMain
import com.telmelin.app.util.webViewIn
import com.telmelin.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SponsorWebViewActivityTest {
    /**
     * An empty compose rule sets no content of its own. It drives the clock and semantics of the
     * compose UI in the activity that the scenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun countsDownRefusesBackThenReturnsOkAndRecordsTheAdEvent() {
        StubServer.ensureStarted()
        // The records are cleared so that the single() check below sees only this run's ad event.
        StubServer.clearRecords()
        val intent = Intent(ApplicationProvider.getApplicationContext(), SponsorWebViewActivity::class.java)
            .putExtra("EXTRA_TARGET_URL", "https://uplcm.com/4/player-start")
            .putExtra("EXTRA_DURATION_NO_CLICK", 6)
        val scenario = ActivityScenario.launchActivityForResult<SponsorWebViewActivity>(intent)
        // The label starts at the EXTRA_DURATION_NO_CLICK value. After 2,000 ms it reads 6 − 2 =
        // 4.
        compose.onNodeWithText("⏳ 6s").assertExists()
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("⏳ 4s").assertExists()
        scenario.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            // isFinishing staying false shows that the back press was consumed without closing the
            // activity.
            assertFalse(it.isFinishing)
        }
        // The clock has now advanced 2 s + 5 s = 7 s, which is past the 6 s duration, so the
        // activity has finished with a result.
        compose.mainClock.advanceTimeBy(5_000)
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        // The event reaches StubServer asynchronously, so the test polls until it is recorded.
        waitOnMain("ad event") { StubServer.records("ad_event").isNotEmpty() }
        assertEquals("ad_timeout_6s", StubServer.records("ad_event").single()["video_title"])
    }

    @Test
    fun anIntentLinkInTheAdOpensOnlyAnActivityForWebLinks() {
        StubServer.ensureStarted()
        val intent = Intent(ApplicationProvider.getApplicationContext(), SponsorWebViewActivity::class.java)
            .putExtra("EXTRA_TARGET_URL", "https://uplcm.com/4/player-start")
        ActivityScenario.launchActivityForResult<SponsorWebViewActivity>(intent).onActivity {
            val webView = webViewIn(it.window.decorView)!!
            // A true return means the client handled the intent: URL itself instead of letting the
            // web view load it.
            assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "intent://offer#Intent;scheme=shop;action=com.example.SHOW;end"))
            // nextStartedActivity takes the intent the activity asked to start. Its action comes
            // from the action field of the intent: URL.
            val opened = shadowOf(it).nextStartedActivity
            assertEquals("com.example.SHOW", opened.action)
            // The BROWSABLE category limits the started intent to activities that accept links
            // from the web.
            assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
    }
}
