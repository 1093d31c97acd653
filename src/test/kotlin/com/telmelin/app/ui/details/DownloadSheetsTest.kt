/*
 * Opens DetailsScreen with StubServer's data, presses Download to open the sheet, and checks what
 * MediaDownloadManager's shared downloadsFlow receives. Sponsor gates are switched on per test
 * with fetchAdConfigThenReset. passSponsorPage then answers the sponsor activity with RESULT_OK,
 * as the system would. Rows from earlier tests stay in the shared flow, so lookups match by title
 * and status, or leave out ids seen before the action.
 */
package com.telmelin.app.ui.details

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telmelin.app.data.local.DownloadStatus
import com.telmelin.app.data.local.MediaDownloadManager
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.ui.home.RegisterComponentActivity
import com.telmelin.app.data.waitOnMain
import com.telmelin.app.util.SponsorAdManager
import com.telmelin.app.util.fetchAdConfig
import com.telmelin.app.util.fetchAdConfigThenReset
import com.telmelin.stubs.StubServer
import java.io.File
import kotlinx.coroutines.Dispatchers
import java.net.URL
import android.app.Activity
import android.os.Looper
import java.time.Duration
import com.telmelin.app.ui.sponsor.SponsorWebViewActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Download from the details page: a movie's quality sheet, a series' episode sheet, one or three at a time, and their sponsor gates. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h2400dp")
class DownloadSheetsTest {
    // The batch toasts from its coroutine, so effects run on the main thread as in the app.
    @OptIn(ExperimentalTestApi::class)
    private val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    /**
     * RegisterComponentActivity is the outer rule, so it is set up before the compose rule
     * launches its activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)

    @Before
    fun fetchAdSettings() {
        StubServer.ensureStarted()
        // Loads StubServer's default ad settings before each test; the gated tests replace them
        // with their own JSON.
        fetchAdConfig(rule.activity)
    }

    private fun open(detailPath: String, subjectId: String, ready: String) {
        rule.setContent { DetailsScreen(MovieRepository(), detailPath, subjectId, onBackClick = {}, onPlayClick = { _, _, _, _, _, _, _, _, _, _ -> }) }
        // Waits for a label showing the page has loaded, then presses Download to open the sheet.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(ready, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Download").performClick()
    }

    /**
     * Returns the first completed row with the title, ignoring rows of other titles or other
     * statuses.
     */
    private fun completed(title: String) =
        MediaDownloadManager.downloadsFlow.value.firstOrNull { it.title == title && it.status == DownloadStatus.COMPLETED }

    @Test
    fun movieQualityPickedInTheSheetArrives() {
        open("starlight-critters", "1003", "480p")
        rule.onNodeWithText("480p").performClick()
        rule.onNodeWithText("Download • 250").performClick()
        waitOnMain("movie file") { completed("Starlight Critters") != null }
        assertArrayEquals(URL("https://media-host.example/media/sample.mp4").readBytes(),
            File(completed("Starlight Critters")!!.localFilePath).readBytes())
    }

    /**
     * Returns rows of the series whose ids are not in before, so episodes from an earlier test are
     * left out.
     */
    private fun episodes(before: Set<Long>) =
        MediaDownloadManager.downloadsFlow.value.filter { it.title.startsWith("The Quiet Valley") && it.downloadId !in before }

    /** Picks E02 and presses Download while holding the queue's lock, so no transfer ends; the statuses the queue gave both. */
    private fun downloadTwoEpisodesAndReadTheQueue(): List<DownloadStatus> {
        val before = MediaDownloadManager.downloadsFlow.value.map { it.downloadId }.toSet()
        val statuses = synchronized(MediaDownloadManager) {
            rule.onNodeWithText("S01E02").performClick()
            rule.onNodeWithText("Download 2 Episodes").performClick()
            waitOnMain("two episodes queued") { episodes(before).size == 2 }
            // Sorting by title puts E01's status first, matching the order of the expected lists.
            episodes(before).sortedBy { it.title }.map { it.status }
        }
        // After the lock is released both transfers must finish; 30 s allows for them running one
        // after the other.
        waitOnMain("two episodes", 30_000) { episodes(before).all { it.status == DownloadStatus.COMPLETED } }
        return statuses
    }

    /** Waits out the sponsor dialog's countdown, checks the page it opens and answers it with OK. */
    private fun passSponsorPage(url: String) {
        waitOnMain("sponsor page") {
            // Each poll moves both the main looper and the compose clock on by 500 ms, since the
            // countdown may run on either.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            rule.mainClock.advanceTimeBy(500)
            shadowOf(rule.activity).peekNextStartedActivityForResult() != null
        }
        // nextStartedActivityForResult takes the started activity off the queue, so the result
        // below answers that same request.
        val sponsor = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(SponsorWebViewActivity::class.java.name, sponsor.component!!.className)
        assertEquals(url, sponsor.getStringExtra("EXTRA_TARGET_URL"))
        shadowOf(rule.activity).receiveResult(sponsor, Activity.RESULT_OK, null)
    }

    @Test
    fun movieDownloadWaitsForItsSponsorPage() {
        // Only the download_single placement is on, so the movie's download is held back until the
        // sponsor page returns.
        fetchAdConfigThenReset(rule.activity, """{"ad":{"enabled":true,"placements":{"download_single":{"enabled":true}}}}""")
        open("starlight-critters", "1003", "480p")
        rule.onNodeWithText("480p").performClick()
        rule.onNodeWithText("Download • 250").performClick()
        // Nothing may be queued while the sponsor dialog is up.
        assertEquals(null, MediaDownloadManager.downloadsFlow.value.firstOrNull { it.title == "Starlight Critters" })
        passSponsorPage("https://uplcm.com/4/download-single")
        waitOnMain("movie file") { completed("Starlight Critters") != null }
    }

    @Test
    fun seriesEpisodesPickedInTheSheetAreDownloadedOneAtATime() {
        open("the-quiet-valley", "2001", "1080p")
        // In the default one-at-a-time mode, the second episode waits as PENDING while the first
        // downloads.
        assertEquals(listOf(DownloadStatus.DOWNLOADING, DownloadStatus.PENDING), downloadTwoEpisodesAndReadTheQueue())
        // The first batch asks for background downloads from the sheet; answering closes both
        rule.onNodeWithText("Not now").performClick()
        rule.onNodeWithText("Download in the background").assertDoesNotExist()
        rule.onNodeWithText("S01E02").assertDoesNotExist()
    }

    @Test
    fun turboUnlockedThroughItsSponsorPageDownloadsThreeAtATime() {
        fetchAdConfigThenReset(rule.activity, """{"ad":{"enabled":true,"placements":{"download_turbo":{"enabled":true}}}}""")
        open("the-quiet-valley", "2001", "1080p")
        // Choosing the locked option opens a dialog about three simultaneous downloads instead of
        // switching modes.
        rule.onNodeWithText("3 at a time (Locked)").performClick()
        rule.onNodeWithText("3 Simultaneous Downloads", substring = true).assertExists()
        passSponsorPage(SponsorAdManager.sponsorUrl) // SponsorIntent opens the general sponsor page
        // Once the sponsor page returns OK the option is unlocked, and both episodes then download
        // at once.
        rule.onNodeWithText("3 at a time").assertExists()
        assertEquals(listOf(DownloadStatus.DOWNLOADING, DownloadStatus.DOWNLOADING), downloadTwoEpisodesAndReadTheQueue())
    }
}
