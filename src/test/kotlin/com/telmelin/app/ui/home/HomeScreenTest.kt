/*
 * Seeds one series episode into the watch history, renders HomeScreen and waits for both the
 * banner section and the live row to load. It then checks the banners and the Continue Watching
 * entry with its season and episode label. Finally it checks that a card click reports path, id
 * and type together.
 */
package com.telmelin.app.ui.home

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.data.local.RecentHistoryManager
import com.telmelin.app.data.repository.MovieRepository
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h2400dp")
class HomeScreenTest {
    @OptIn(ExperimentalTestApi::class)
    private val compose = createComposeRule(StandardTestDispatcher())
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    @Test
    fun showsBannersContinueWatchingLiveRowAndSectionsAndOpensACard() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Saving season 1 and episode 2 with the series subjectType is what the Continue Watching
        // card must render as S1 E2.
        RecentHistoryManager.saveProgress(context, "2001", "the-quiet-valley", "The Quiet Valley", "", "u", 60_000, 120_000,
            subjectType = 2, seasonNum = 1, episodeNum = 2)
        var opened: Triple<String, String, Int>? = null
        compose.setContent { HomeScreen(MovieRepository(), onMediaClick = { path, id, type -> opened = Triple(path, id, type) }) }

        compose.waitUntil(30_000) { compose.onAllNodesWithText("Trending Now").fetchSemanticsNodes().isNotEmpty() }
        // Each section is awaited on its own, because one being present does not prove the other
        // has loaded.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Harbor FC").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Watch Now")[0].assertExists()
        compose.onNodeWithText("Continue Watching").assertExists()
        compose.onNodeWithText("S1 E2").assertExists()
        compose.onNodeWithText("Paper Kites").performClick()
        // The movie card reports type 1, unlike the subjectType 2 saved above for the series.
        assertEquals(Triple("paper-kites", "1002", 1), opened)
    }
}
