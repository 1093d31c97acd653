/*
 * Types into SearchScreen's only text field with a real MovieRepository. The test checks that
 * "harbor" finds Midnight Harbor but not Paper Kites, and that opening the result navigates to it
 * and saves it in RecentSearchManager. It then checks that an unknown word shows the empty
 * message.
 */
package com.telmelin.app.ui.explore

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.data.local.RecentSearchManager
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.ui.home.RegisterComponentActivity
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
class SearchScreenTest {
    @OptIn(ExperimentalTestApi::class)
    private val compose = createComposeRule(StandardTestDispatcher())
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    @Test
    fun findsAWordSavesTheOpenedResultAndShowsEmptyStateForUnknownWord() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        var opened: Pair<String, String>? = null
        compose.setContent { SearchScreen(MovieRepository(), onNavigate = { path, id -> opened = path to id }) }

        compose.onNode(hasSetTextAction()).performTextInput("harbor")
        // Searches go over the network, so each wait allows up to 30 s.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Midnight Harbor").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Paper Kites").assertDoesNotExist()
        compose.onNodeWithText("Midnight Harbor").performClick()
        assertEquals("midnight-harbor" to "1001", opened)
        // Opening the result must store it as the only recent item.
        assertEquals(listOf("1001"), RecentSearchManager.getRecentItems(context).map { it.subjectId })

        // Replacement clears "harbor" first, so the query is exactly "zzqx", which the empty
        // message quotes back.
        compose.onNode(hasSetTextAction()).performTextReplacement("zzqx")
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText("No results for \"zzqx\". Try another title.").fetchSemanticsNodes().isNotEmpty()
        }
    }
}
