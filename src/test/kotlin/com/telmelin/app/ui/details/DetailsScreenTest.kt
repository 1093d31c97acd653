/*
 * Opens DetailsScreen with a real MovieRepository against StubServer and keeps the arguments of
 * the last onPlayClick in played. Each test waits for text from the loaded page and acts on it. It
 * then waits for played and checks the URL, title, season, episode, start position or dub subject
 * id that was passed on.
 */
package com.telmelin.app.ui.details

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telmelin.app.data.local.RecentHistoryManager
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.ui.home.RegisterComponentActivity
import com.telmelin.stubs.StubServer
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The details page against the stand-in: sections, Play/Resume, seasons and episodes, dubs, failure. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h2400dp")
class DetailsScreenTest {
    @OptIn(ExperimentalTestApi::class)
    private val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)

    /** url, title, season, episode, startPos, dubSubjectId of the last onPlayClick. */
    private var played: List<Any?>? = null

    private fun open(detailPath: String, subjectId: String) {
        StubServer.ensureStarted()
        rule.setContent {
            // Keeps only six of onPlayClick's ten parameters, in the order the comment on played
            // gives.
            DetailsScreen(MovieRepository(), detailPath, subjectId, onBackClick = {},
                onPlayClick = { url, title, _, season, episode, startPos, _, dubSubjectId, _, _ ->
                    played = listOf(url, title, season, episode, startPos, dubSubjectId)
                })
        }
    }

    /**
     * Matches on a substring, so labels such as "1080p" are found inside longer button text; 15 s
     * covers the network round trip.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun waitPlayed() = rule.waitUntil(15_000) { played != null }

    @Test
    fun movieShowsItsSectionsAndPlaysTheFastestStream() {
        open("midnight-harbor", "1001")
        waitFor("1080p")
        rule.onNodeWithContentDescription("Midnight Harbor").assertExists()
        listOf("Quality", "720p • 700", "My List", "Share").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Play").performClick()
        waitPlayed()
        // The movie plays as season 1, episode 1, from position 0, on the HLS stream URL.
        assertEquals(listOf("https://media-host.example/hls/stream.m3u8", 1, 1, 0L), played!!.let { listOf(it[0], it[2], it[3], it[4]) })
        assertTrue((played!![1] as String).startsWith("Midnight Harbor"))
    }

    @Test
    fun savedPositionTurnsPlayIntoResume() {
        // A saved position of 42 000 of 100 000 ms for the same subject turns Play into Resume,
        // which must then start at 42 000.
        RecentHistoryManager.saveProgress(rule.activity, "1001", "midnight-harbor", "Midnight Harbor", "",
            "https://media-host.example/media/sample.mp4", 42_000L, 100_000L)
        open("midnight-harbor", "1001")
        waitFor("Resume")
        rule.onNodeWithText("Resume").performClick()
        waitPlayed()
        assertEquals(42_000L, played!![4])
    }

    @Test
    fun seriesPlaysThePickedSeasonAndEpisode() {
        open("the-quiet-valley", "2001")
        waitFor("Season 01")
        // Season 01 opens the season picker. Choosing Season 02 lists its episodes, and E02 then
        // plays season 2, episode 2.
        rule.onNodeWithText("Season 01").performClick()
        rule.onNodeWithText("Season 02").performClick()
        waitFor("Season 02")
        rule.onNodeWithText("E02").performClick()
        waitPlayed()
        assertEquals(listOf(2, 2), listOf(played!![2], played!![3]))
        assertTrue(played!![0] as String, (played!![0] as String).endsWith("subjectId=2001&se=2&ep=2"))
        assertTrue((played!![1] as String).startsWith("The Quiet Valley - S2E2"))
    }

    @Test
    fun choosingADubReloadsItsStreams() {
        open("the-quiet-valley", "2001")
        waitFor("1080p")
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Hindi").performClick()
        // The 1080p label disappearing shows that the Hindi dub's streams have replaced the
        // English ones.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("1080p", substring = true)).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Play").performClick()
        waitPlayed()
        assertTrue((played!![0] as String).endsWith("subjectId=2002&se=1&ep=1"))
        // The dub has its own subject id, 2002, which goes into both the URL and the last kept
        // argument.
        assertEquals("2002", played!![5])
    }

    @Test
    fun unknownTitleShowsTheFailureView() {
        // An unknown path with an empty subject id must end in the failure view, with a way back.
        open("no-such-title", "")
        waitFor("Failed to load details.")
        rule.onNodeWithText("Go Back").assertExists()
    }
}
