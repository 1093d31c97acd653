/*
 * Shows LiveEventsScreen with PlayLiveStream as its play action and follows what each tap starts.
 * The cases are a listed event opened through its server list, a league filter, an event with a
 * licence key, and an upcoming event that must start nothing. Started activities are read from
 * Robolectric's application shadow and reduced to five values, so one assertEquals covers each
 * launch.
 */
package com.telmelin.app.ui.liveevents

import android.app.Application
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.telmelin.app.PlayLiveStream
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.ui.home.RegisterComponentActivity
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h900dp")
class LiveEventsScreenTest {
    // Effects resume on the main thread, as in the app (the default unconfined test dispatcher would
    // continue them on OkHttp's thread after a Retrofit call).
    private val compose = createComposeRule(StandardTestDispatcher())
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    /**
     * Pops the next started intent and requires it to be PlayerActivity flagged as a live event.
     * It returns title, stream URL, licence key, server count and all-events count. The last two
     * are counted by parsing their JSON arrays with Gson.
     */
    private fun started() = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity.let {
        assertEquals("com.telmelin.app.ui.player.PlayerActivity", it.component?.className)
        assertEquals(true, it.getBooleanExtra("EXTRA_IS_LIVE_EVENT", false))
        listOf(it.getStringExtra("EXTRA_VIDEO_TITLE"), it.getStringExtra("EXTRA_STREAM_URL"), it.getStringExtra("EXTRA_LICENSE_KEY"),
            Gson().fromJson(it.getStringExtra("EXTRA_SERVERS_JSON"), List::class.java).size,
            Gson().fromJson(it.getStringExtra("EXTRA_ALL_EVENTS_JSON"), List::class.java).size)
    }

    /** The Live Events screen, as the app joins it, once [title] is listed. */
    private fun showEventsUntilListed(title: String) {
        // PlayLiveStream is built from the composition's context, so the activity it starts shows
        // up on the application shadow.
        compose.setContent { LiveEventsScreen(MovieRepository(), PlayLiveStream(LocalContext.current)) }
        compose.waitUntil(30_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun listsFiltersChoosesServerAndPlays() {
        showEventsUntilListed("Harbor FC vs Valley United")

        // The header counts the event's servers. Picking the second must launch with that server's
        // URL, an empty key, the 2 servers and all 3 events.
        compose.onNodeWithText("Servers (2)").performClick()
        compose.onNodeWithText("Server 2").performClick()
        assertEquals(listOf("Harbor FC vs Valley United", "https://media-proxy.example/hls/stream.m3u8?event=1", "", 2, 3), started())

        // The league name can match more than one node, so the first match is clicked as the
        // filter.
        compose.onAllNodesWithText("Stand-in Cup")[0].performClick()
        // After filtering, an event of another league is no longer listed.
        compose.onNodeWithText("Harbor FC vs Valley United").assertDoesNotExist()
        compose.onNodeWithText("City Hawks vs River Lions").performClick()
        // The key string must reach the player unchanged in EXTRA_LICENSE_KEY, together with the
        // mp4 URL and this event's single server.
        val key = "0123456789abcdef0123456789abcdef:fedcba9876543210fedcba9876543210"
        assertEquals(listOf("City Hawks vs River Lions", "https://media-host.example/media/sample.mp4?event=2", key, 1, 3), started())
    }

    @Test
    fun anUpcomingEventShowsTheUpcomingMessageInsteadOfServers() {
        showEventsUntilListed("Coast Rangers vs Hill Town")
        compose.onNodeWithText("UPCOMING").assertIsDisplayed()

        // An upcoming event reports zero servers. Tapping it shows the message and, as the null
        // check below requires, starts no activity.
        compose.onNodeWithText("Servers (0)").performClick()
        compose.onNodeWithText("Match is upcoming. Live stream has not started yet.").assertIsDisplayed()
        assertNull(shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity)
    }
}
