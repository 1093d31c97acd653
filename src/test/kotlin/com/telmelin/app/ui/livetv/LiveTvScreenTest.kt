package com.telmelin.app.ui.livetv

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telmelin.app.PendingPlayRequest
import com.telmelin.app.PlayLiveTvChannel
import com.telmelin.app.ui.home.RegisterComponentActivity
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h900dp")
class LiveTvScreenTest {
    // Effects resume on the main thread, as in the app (the default unconfined test dispatcher would
    // continue them on OkHttp's thread after a Retrofit call).
    private val compose = createComposeRule(StandardTestDispatcher())
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    @Test
    fun listsChannelsByGroupAndPlaysThroughTheLiveTvGate() {
        val pending = mutableStateOf<PendingPlayRequest?>(null)
        val play = PlayLiveTvChannel({ _, _, _, _, _, _, _, _, _, _, _, _ -> }, pending)
        compose.setContent { LiveTvScreen(onPlayStream = play, onResumeLast = {}) }
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Harbor News").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Cartoon Bay").assertExists()

        compose.onNodeWithText("Sports").performClick()
        compose.onNodeWithText("Harbor News").assertDoesNotExist()
        compose.onNodeWithText("Stadium One").performClick()
        val request = pending.value!!
        assertEquals(listOf("https://media-host.example/hls/stream.m3u8?channel=stadium-one", "Stadium One", "livetv"),
            listOf(request.url, request.title, request.placementKey))
    }
}
