/*
 * Renders CategoryScreen over a real MovieRepository and waits for its first title to load. It
 * then checks that the TV Shows chip swaps the list for series, and that tapping a card hands its
 * detail path to onNavigate.
 */
package com.telmelin.app.ui.home

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telmelin.app.CategoryScreen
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
@Config(application = android.app.Application::class)
class CategoryScreenTest {
    @OptIn(ExperimentalTestApi::class)
    private val compose = createComposeRule(StandardTestDispatcher())
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    @Test
    fun tvShowsChipListsSeriesAndACardOpensItsPath() {
        var opened: String? = null
        compose.setContent { CategoryScreen(MovieRepository(), onNavigate = { opened = it }) }
        // The load is asynchronous, so the test polls the semantics tree for up to 30 seconds
        // instead of asserting at once.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Midnight Harbor").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("TV Shows").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("The Quiet Valley").fetchSemanticsNodes().isNotEmpty() }
        // The movie shown before the switch must be gone, which proves the chip replaced the list
        // rather than adding to it.
        compose.onNodeWithText("Midnight Harbor").assertDoesNotExist()
        compose.onNodeWithText("The Quiet Valley").performClick()
        // The callback gets the slug-style path, not the displayed title.
        assertEquals("the-quiet-valley", opened)
    }
}
