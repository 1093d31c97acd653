/*
 * Seeds two entries into RecentHistoryManager, then drives WatchHistoryScreen through opening one,
 * removing the other and clearing all. The removal is checked both on screen and in the stored
 * history. Clearing must leave the empty-state text.
 */
package com.telmelin.app.ui.home

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.WatchHistoryScreen
import com.telmelin.app.data.local.RecentHistoryManager
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WatchHistoryScreenTest {
    @OptIn(ExperimentalTestApi::class)
    private val compose = createComposeRule(StandardTestDispatcher())
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    @Test
    fun listsOpensRemovesAndClearsHistory() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Written to the store before setContent, so the screen reads both entries on its first
        // composition and the test needs no wait.
        RecentHistoryManager.saveProgress(context, "s1", "path-one", "First Title", "", "u1", 60_000, 120_000)
        RecentHistoryManager.saveProgress(context, "s2", "path-two", "Second Title", "", "u2", 30_000, 120_000)
        var opened: Pair<String, String>? = null
        compose.setContent { WatchHistoryScreen(onNavigate = { path, id -> opened = path to id }) }

        compose.onNodeWithText("First Title").performClick()
        // The callback gets the saved path first and the subject id second.
        assertEquals("path-one" to "s1", opened)

        // Each row's remove button is labelled with the title it removes, so the label picks the
        // row.
        compose.onNodeWithContentDescription("Remove Second Title").performClick()
        compose.onNodeWithText("Second Title").assertDoesNotExist()
        // Only s1 remains, so the removal reached the store and not just the list on screen.
        assertEquals(listOf("s1"), RecentHistoryManager.getRecentHistory(context).map { it.subjectId })

        compose.onNodeWithText("Clear all").performClick()
        // With no rows left, the screen must fall back to its empty message.
        compose.onNodeWithText("Nothing watched yet. Titles you play show up here.").assertExists()
    }
}
