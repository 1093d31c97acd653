/*
 * Drives MainActivity under Robolectric against a stub server, with settings JSON that each test
 * may set before launch, then checks what the app shows or starts. Each test calls start, which
 * resets the shared singletons and the stub settings so no state leaks between tests, and stop
 * closes the activity and resets the settings again. Screens and dialogs are awaited by polling:
 * each round advances the paused Compose clock 250 ms, idles the main looper and sleeps, for up to
 * 150 rounds, and a timeout fails with what was shown instead. Dialog windows are read through
 * their own view trees, and started activities are read from the application's or the activity's
 * shadow.
 */
package com.telmelin.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.telmelin.app.util.fetchAdConfig
import com.telmelin.stubs.AndroidHost
import com.telmelin.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import com.telmelin.app.ui.account.freshReferralDevice
import com.telmelin.app.util.AppNoticePopupManager
import com.telmelin.app.util.ReferralManager
import com.telmelin.app.util.SponsorAdManager
import com.telmelin.app.ui.player.PlayerActivity
import com.telmelin.app.ui.sponsor.SponsorWebViewActivity
import org.robolectric.shadows.ShadowToast

/** The root screen as the app starts it: splash, tabs, back, links, the notice and update prompts, the sponsor gates. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainAppScreenTest {
    /**
     * An empty rule launches no activity of its own, so the ActivityScenario from start supplies
     * the Compose hierarchy that the rule finds.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Set on each call to start. A test that starts twice must close the first scenario itself,
     * because stop closes only the last one.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Starts MainActivity as the launcher does. With the notification prompt answered the startup
     * dialogs may show; unanswered (Robolectric never answers it) they wait.
     */
    private fun start(intent: Intent? = null, settings: String? = null, notificationsAnswered: Boolean = false) {
        // The app's banner carousel and heartbeat run forever: the test clock is driven by hand.
        compose.mainClock.autoAdvance = false
        StubServer.ensureStarted()
        // Reset before the optional settings are applied, so a test sees only the JSON it passes.
        // With null settings, the stub keeps its defaults.
        StubServer.resetSettings()
        settings?.let { StubServer.setSettings(it) }
        val app = RuntimeEnvironment.getApplication()
        // The managers are objects shared by every test of the run: a free device, this run's
        // settings fetched, and a new session, as at a cold start.
        freshReferralDevice(app)
        // Fetched after the settings are set, so these managers read this test's JSON and not an
        // earlier test's.
        fetchAdConfig(app)
        AppNoticePopupManager.fetchRemoteConfig(app)
        // Both session flags are cleared so the launch sponsor dialog and the notice popup may
        // show again. Otherwise they stay set for the rest of the run.
        SponsorAdManager.hasShownLaunchAdInSession = false
        AppNoticePopupManager.hasShownInCurrentSession = false
        // A granted POST_NOTIFICATIONS permission counts as an answered prompt, which lets the
        // startup dialogs show.
        if (notificationsAnswered) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AndroidHost.installProviders()
        // The default is an explicit launch with no data. Tests that enter by a link pass a VIEW
        // intent instead.
        scenario = ActivityScenario.launch(intent ?: Intent(app, MainActivity::class.java))
    }

    @After
    fun stop() {
        // Resetting the settings here keeps this test's JSON from reaching a later test that never
        // sets any.
        scenario.close()
        StubServer.resetSettings()
    }

    /**
     * Polls up to 150 rounds, which covers 37.5 s of app time and at least 7.5 s of real time.
     * Matching is by substring, so a short text such as a team name also matches a longer match
     * title that contains it.
     */
    private fun ComposeTestRule.waitForText(text: String) {
        repeat(150) {
            if (onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()) return
            mainClock.advanceTimeBy(250)
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        // On failure, every text node's text is joined into the message, so the screen that was up
        // instead is visible.
        throw AssertionError("\"$text\" not shown; shown: " +
            onAllNodes(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsProperties.Text), true)
                .fetchSemanticsNodes().joinToString { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() })
    }

    /**
     * Dialogs keep Compose from ever reporting idle under Robolectric, so a dialog is awaited as a
     * window, and read through its semantics-free view tree.
     */
    private fun waitForDialog(): android.app.Dialog {
        // Uses the same 150-round loop as waitForText. Only the latest dialog is checked, so an
        // older dialog that is still showing is never returned once a newer one has opened.
        repeat(150) {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { return it }
            compose.mainClock.advanceTimeBy(250)
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        throw AssertionError("no dialog shown")
    }

    /** The text a dialog window shows, read from the semantics of its Compose view. */
    private fun dialogText(dialog: android.app.Dialog): String {
        // A dialog has its own window, which the activity's Compose rule cannot see, so the walk
        // starts at this window's decor view.
        val root = dialog.window!!.decorView
        val out = StringBuilder()
        // Visits every view depth first. Any view that is a Compose root adds its semantics tree,
        // with each text on its own line.
        fun walk(v: android.view.View) {
            (v as? androidx.compose.ui.platform.ViewRootForTest)?.semanticsOwner?.unmergedRootSemanticsNode?.let { node ->
                fun collect(n: androidx.compose.ui.semantics.SemanticsNode) {
                    // Unmerged nodes are read, so text split over several children still appears.
                    // Nodes without text add nothing.
                    n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }?.forEach { out.append(it.text).append('\n') }
                    n.children.forEach { collect(it) }
                }
                collect(node)
            }
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out.toString()
    }

    /**
     * Pops the next queued start from the application shadow, so each call consumes one intent. It
     * returns null when the queue is empty.
     */
    private fun startedIntent(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun phoneStartsWithSplashThenHomeAndEachTabOpensItsScreen() {
        start()
        // Checked right after launch, before the clock moves, while the splash is still up.
        compose.onNodeWithText("Streamfit").assertExists()
        compose.waitForText("Trending Now")
        // Each pair is a tab's content description and a text its screen shows. Home comes last to
        // check the return to the first tab.
        for ((tab, shown) in listOf("Live Events" to "Harbor FC", "Live TV" to "Harbor News",
                "Downloads" to "No downloads yet.", "Account" to "VIP Status", "Home" to "Trending Now")) {
            compose.onNodeWithContentDescription(tab).performClick()
            compose.waitForText(shown)
        }
    }

    /**
     * The television qualifier sets the UI mode type to television, which DeviceUtils.isTvDevice
     * counts as a TV.
     */
    @Test
    @Config(qualifiers = "television")
    fun televisionStartsToTheTvPortal() {
        start()
        compose.waitForText("Watch Live TV")
        compose.onNodeWithContentDescription("Home").assertDoesNotExist() // the portal, not the tabs
    }

    @Test
    fun backWalksDetailsThenTabsThenAsksTwiceToExit() {
        start()
        compose.waitForText("Paper Kites")
        // Index 0 because the title may appear in more than one row.
        compose.onAllNodesWithText("Paper Kites")[0].performClick()
        compose.waitForText("Play")
        compose.onNodeWithContentDescription("Live TV").assertDoesNotExist() // no tab bar on details
        // Back from details lands on Home.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Trending Now")
        compose.onNodeWithContentDescription("Account").performClick()
        compose.waitForText("VIP Status")
        // Back from a tab other than Home returns to Home and does not exit.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Trending Now")
        // On Home, the first back only shows the toast; the second back finishes the activity.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        scenario.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
    }

    @Test
    fun linksOpenTheTitleOrTheShareDialog() {
        val app = RuntimeEnvironment.getApplication()
        // Enters by a movie link with an explicit component. The stub's request log must then hold
        // a detail request whose query carries the slug from the link's path.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/movie/paper-kites?id=1002"), app, MainActivity::class.java))
        compose.waitForText("Quality")
        compose.onNodeWithContentDescription("Home").assertDoesNotExist() // details, not the tabs
        assertTrue(StubServer.records("request").any { it["path"] == "/api/detail" && it["query"].toString().contains("paper-kites") })
        // Closed here because the second start overwrites the field, and stop closes only the
        // later scenario.
        scenario.close()
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/share"), app, MainActivity::class.java))
        // The share link opens a dialog, which is read from its own window.
        assertTrue(dialogText(waitForDialog()).contains("Share Vidora"))
    }

    @Test
    fun firstLaunchShowsTheReferralPromptThenTheNoticePopup() {
        // Notifications are answered so the startup dialogs are not held back, and the settings
        // turn on the notice popup with its title.
        start(settings = """{"popup":{"enabled":true,"title":"Server notice"}}""", notificationsAnswered = true)
        val referral = waitForDialog()
        assertTrue(dialogText(referral).contains("I Don't Have Any Referral"))
        // With the referral prompt marked as shown, the next dialog the test expects is the
        // notice. The loop then runs 2.5 s of app time.
        scenario.onActivity { ReferralManager.markFirstLaunchPrompted(it) }
        repeat(10) { compose.mainClock.advanceTimeBy(250); ShadowLooper.idleMainLooper() }
        val notice = waitForDialog()
        // Checks identity, so the referral dialog still counted as the latest cannot pass as the
        // notice.
        assertTrue(notice !== referral && dialogText(notice).contains("Server notice"))
    }

    @Test
    fun optionalUpdateIsOffered() {
        // Version code 38 against the 37 that the heartbeat test expects the app to report.
        start(settings = """{"version":{"versionCode":38,"versionName":"1.0.38"}}""")
        assertTrue(dialogText(waitForDialog()).contains("Version 1.0.38:"))
    }

    @Test
    fun forcedUpdateCoversTheAppAndOpensTheDownload() {
        // With mustUpdate, the prompt fills the screen, so the tab bar must be gone.
        start(settings = """{"version":{"versionCode":39,"versionName":"1.0.39","mustUpdate":true}}""")
        compose.waitForText("App Update Required")
        compose.onNodeWithContentDescription("Home").assertDoesNotExist() // no tab bar
        compose.onNodeWithText("Download in Browser").performClick()
        // The button's start is read from the application's queue as a plain view of the download
        // URL.
        assertEquals("https://downloads.example/app.apk", startedIntent()!!.dataString)
    }

    private fun openPaperKitesAndPlay() {
        compose.waitForText("Paper Kites")
        compose.onAllNodesWithText("Paper Kites")[0].performClick()
        compose.waitForText("Quality")
        compose.onNodeWithText("Play").performClick()
    }

    /** Waits out the sponsor dialog's countdown for the activity it starts for a result. */
    private fun sponsorPage(): Intent {
        // Drains the activity's queue of starts for a result on every round and keeps only the
        // sponsor page. Any other starts popped along the way are dropped.
        repeat(150) {
            var page: Intent? = null
            scenario.onActivity { a ->
                page = generateSequence { shadowOf(a).nextStartedActivityForResult?.intent }
                    .firstOrNull { it.component?.className == SponsorWebViewActivity::class.java.name }
            }
            // Null until the dialog's countdown has started the page, so the loop keeps advancing
            // the clock.
            page?.let { return it }
            compose.mainClock.advanceTimeBy(250)
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        throw AssertionError("no sponsor page started")
    }

    private fun answer(page: Intent, resultCode: Int) {
        // Delivers the page's result as if it had closed, then runs 1 s of app time so the app can
        // react.
        scenario.onActivity { shadowOf(it).receiveResult(page, resultCode, null) }
        repeat(4) { compose.mainClock.advanceTimeBy(250); ShadowLooper.idleMainLooper() }
    }

    /**
     * Drains the application's start queue up to the first player start. Any starts before it are
     * consumed.
     */
    private fun startedPlayer(): Intent? = generateSequence(::startedIntent)
        .firstOrNull { it.component?.className == PlayerActivity::class.java.name }

    @Test
    fun playWithoutThePlayerStartPlacementGoesStraightToThePlayer() {
        start()
        openPaperKitesAndPlay()
        // One second of app time with no sponsor step in between must be enough for the player to
        // start.
        repeat(4) { compose.mainClock.advanceTimeBy(250); ShadowLooper.idleMainLooper() }
        assertTrue(startedPlayer()!!.getStringExtra("EXTRA_VIDEO_TITLE")!!.startsWith("Paper Kites"))
    }

    @Test
    fun playWaitsForTheSponsorPageAndBackOutOfItDropsThePlay() {
        // Ads and the player_start placement are turned on, so Play goes through the sponsor
        // dialog first.
        start(settings = """{"ad":{"enabled":true,"placements":{"player_start":{"enabled":true}}}}""")
        openPaperKitesAndPlay()
        assertTrue(dialogText(waitForDialog()).contains("Paper Kites"))
        val page = sponsorPage()
        assertEquals("https://uplcm.com/4/player-start", page.getStringExtra("EXTRA_TARGET_URL"))
        // No player start while the page has not returned.
        assertEquals(null, startedPlayer())
        // A cancelled page drops this play, so a second tap on Play needs a new sponsor page.
        answer(page, Activity.RESULT_CANCELED)
        assertEquals(null, startedPlayer())
        compose.onNodeWithText("Play").performClick()
        // An OK result from the new page lets the play through to the player.
        answer(sponsorPage(), Activity.RESULT_OK)
        assertTrue(startedPlayer()!!.getStringExtra("EXTRA_VIDEO_TITLE")!!.startsWith("Paper Kites"))
    }

    @Test
    fun appLaunchPlacementOpensItsSponsorPageOnStart() {
        start(settings = """{"ad":{"enabled":true,"placements":{"app_launch":{"enabled":true}}}}""", notificationsAnswered = true)
        // The referral prompt is marked as shown so the launch sponsor dialog is the next one.
        scenario.onActivity { ReferralManager.markFirstLaunchPrompted(it) }
        assertTrue(dialogText(waitForDialog()).contains("VIP Access"))
        assertEquals("https://uplcm.com/4/app-launch", sponsorPage().getStringExtra("EXTRA_TARGET_URL"))
    }

    @Test
    @Config(qualifiers = "television")
    fun tvPortalLiveTvWaitsForItsSponsorPage() {
        start(settings = """{"ad":{"enabled":true,"placements":{"livetv":{"enabled":true}}}}""")
        compose.waitForText("Watch Live TV")
        compose.onNodeWithText("Watch Live TV").performClick()
        // Only that a dialog shows is checked, before its countdown starts the page.
        waitForDialog()
        assertEquals("https://uplcm.com/4/livetv", sponsorPage().getStringExtra("EXTRA_TARGET_URL"))
    }
}
