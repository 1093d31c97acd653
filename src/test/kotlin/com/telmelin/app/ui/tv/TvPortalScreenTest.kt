/*
 * Steers TvPortalScreen with D-pad keys on a television-sized configuration. Two channels in
 * different categories are saved to LiveTvCacheManager before the screen is composed. The test
 * moves from "Watch Live TV" to "TV Channels" and opens it, then moves down to the Sports category
 * and right into its channel list. Pressing select is expected to pass Sport One and its only
 * stream URL to the first callback. After each key, press advances the compose clock 400 ms so
 * focus changes settle before the next assertion.
 */
package com.telmelin.app.ui.tv

import android.app.Application
import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.data.local.LiveTvCacheManager
import com.telmelin.app.data.model.LiveTvChannel
import com.telmelin.app.data.model.StreamLinkItem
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
@Config(application = Application::class, qualifiers = "w960dp-h540dp-television")
class TvPortalScreenTest {
    // Effects resume on the main thread, as in the app (the default unconfined test dispatcher would
    // continue them on OkHttp's thread after a Retrofit call).
    private val rule = createComposeRule(StandardTestDispatcher())
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)

    private fun press(key: Key) {
        rule.onRoot().performKeyInput { pressKey(key) }
        // Under StandardTestDispatcher the compose clock moves only when advanced, so each key
        // press is followed by 400 ms of it.
        rule.mainClock.advanceTimeBy(400)
    }

    @Test
    fun dpadMovesThroughCategoriesAndChannelsAndSelectPlays() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The channels are saved before setContent so the cache already holds them when the screen
        // first composes.
        LiveTvCacheManager.saveChannelsCache(context, listOf(
            LiveTvChannel(id = "1", name = "News One", category = "News", streamLinks = listOf(StreamLinkItem(url = "https://tv.example/news.m3u8"))),
            LiveTvChannel(id = "2", name = "Sport One", category = "Sports", streamLinks = listOf(StreamLinkItem(url = "https://tv.example/sport.m3u8")))
        ))
        // This holds the channel and URL from the play callback and stays null if select never
        // plays anything.
        var played: Pair<LiveTvChannel?, String>? = null
        // Only the first of the four callbacks is observed. The other three ignore their calls.
        rule.setContent { TvPortalScreen({ channel, url -> played = channel to url }, { _, _ -> }, {}, {}) }
        rule.mainClock.advanceTimeBy(400)
        rule.onNodeWithText("Watch Live TV").assertIsFocused()

        press(Key.DirectionRight)
        rule.onNodeWithText("TV Channels").assertIsFocused()
        press(Key.DirectionCenter)
        // waitUntil polls in real time, for up to 5,000 ms, until the Sports category has
        // appeared.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Sports").fetchSemanticsNodes().isNotEmpty() }
        rule.mainClock.advanceTimeBy(400)
        rule.onNodeWithText("All").assertIsFocused()

        press(Key.DirectionDown)
        // Two presses of down move focus from "All" to "Sports" in this two-category list.
        press(Key.DirectionDown)
        rule.onNodeWithText("Sports").assertIsFocused()
        // With Sports focused, the News channel is no longer shown.
        rule.onNodeWithText("News One").assertDoesNotExist()
        press(Key.DirectionRight)
        rule.onNodeWithText("Sport One").assertIsFocused()
        press(Key.DirectionCenter)
        assertEquals("Sport One" to "https://tv.example/sport.m3u8", played?.let { it.first?.name to it.second })
    }
}
