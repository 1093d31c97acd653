/*
 * Sets up a free device with the livetv ad placement on and saves a last played channel. It then
 * renders LiveTvScreen with PlayLiveTvChannel and PlayLastLiveChannel as its actions. Tapping a
 * channel must leave a PendingPlayRequest in the shared state, and Last Channel must start
 * PlayerActivity on the saved link. The ad config is shared across the JVM, so the @After step
 * puts it back for the tests that follow.
 */
package com.telmelin.app.ui.livetv

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.PendingPlayRequest
import com.telmelin.app.PlayLastLiveChannel
import com.telmelin.app.PlayLiveTvChannel
import com.telmelin.app.data.model.LiveTvChannel
import com.telmelin.app.data.model.StreamLinkItem
import com.telmelin.app.ui.home.RegisterComponentActivity
import com.telmelin.app.util.DeviceUtils
import kotlinx.coroutines.test.StandardTestDispatcher
import com.telmelin.app.ui.account.freshReferralDevice
import com.telmelin.app.util.fetchAdConfigThenReset
import org.junit.After
import org.junit.Assert.assertEquals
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
class LiveTvScreenTest {
    // Effects resume on the main thread, as in the app (the default unconfined test dispatcher would
    // continue them on OkHttp's thread after a Retrofit call).
    private val compose = createComposeRule(StandardTestDispatcher())
    /**
     * RegisterComponentActivity runs first so the compose rule can start its activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    /** The shared manager back to the stand-in's defaults (ads off) for the tests after. */
    @After
    fun resetAdConfig() = fetchAdConfigThenReset(ApplicationProvider.getApplicationContext(), "{}")

    @Test
    fun listsChannelsByGroupPlaysThroughTheLiveTvGateAndResumesTheLastChannel() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // a free device, and the stand-in's ad settings with the livetv placement on
        freshReferralDevice(app)
        // The livetv placement enabled here is the key the pending request must carry below.
        fetchAdConfigThenReset(app, """{"ad":{"enabled":true,"placements":{"livetv":{"enabled":true}}}}""")
        // Saved with link index 1, so resuming must pick the second link, a.example/2, not the
        // first.
        DeviceUtils.saveLastPlayedLiveChannel(app, LiveTvChannel(name = "Harbor News",
            streamLinks = listOf(StreamLinkItem(url = "https://a.example/1"), StreamLinkItem(url = "https://a.example/2"))), 1)
        val pending = mutableStateOf<PendingPlayRequest?>(null)
        // The twelve-argument play lambda does nothing, so the assertions below depend only on
        // what lands in pending.
        val play = PlayLiveTvChannel({ _, _, _, _, _, _, _, _, _, _, _, _ -> }, pending)
        compose.setContent { LiveTvScreen(onPlayStream = play, onResumeLast = PlayLastLiveChannel(LocalContext.current)) }
        // Channels load asynchronously. Harbor News and Cartoon Bay both being present shows every
        // group is listed before filtering.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Harbor News").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Cartoon Bay").assertExists()

        // Selecting the Sports group hides channels of other groups such as Harbor News.
        compose.onNodeWithText("Sports").performClick()
        compose.onNodeWithText("Harbor News").assertDoesNotExist()
        compose.onNodeWithText("Stadium One").performClick()
        // The non-null assertion requires the click to have produced a request carrying the
        // channel's URL, its name and the livetv placement.
        val request = pending.value!!
        assertEquals(listOf("https://media-host.example/hls/stream.m3u8?channel=stadium-one", "Stadium One", "livetv"),
            listOf(request.url, request.title, request.placementKey))

        compose.onNodeWithText("Last Channel").performClick()
        // Resuming goes straight to the player with the saved channel's second link and name,
        // without passing through pending.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(listOf("com.telmelin.app.ui.player.PlayerActivity", "https://a.example/2", "Harbor News"),
            listOf(intent.component?.className, intent.getStringExtra("EXTRA_STREAM_URL"), intent.getStringExtra("EXTRA_VIDEO_TITLE")))
    }
}
