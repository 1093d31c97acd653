/*
 * Adds a title to My List through the function DetailsAddToListToast returns, then composes
 * FavoritesScreen. The test checks that the title is listed and opens by its detail path and id,
 * and that removing it leaves the empty-list message.
 */
package com.telmelin.app.ui.explore

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.FavoritesScreen
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.ui.details.DetailsAddToListToast
import com.telmelin.app.ui.home.RegisterComponentActivity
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
class FavoritesScreenTest {
    @OptIn(ExperimentalTestApi::class)
    private val compose = createComposeRule(StandardTestDispatcher())
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    @Test
    fun myListShowsAddedTitleOpensAndRemovesIt() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // DetailsAddToListToast returns a function, and the trailing () calls it at once, before
        // the screen reads the list.
        DetailsAddToListToast(context, SubjectDetail(subjectIdRaw = "42", title = "Saved Film"), "saved-film")()
        var opened: Pair<String, String>? = null
        // onNavigate receives the detail path and subject id of the tapped title.
        compose.setContent { FavoritesScreen(onNavigate = { path, id -> opened = path to id }) }

        compose.onNodeWithText("Saved Film").performClick()
        assertEquals("saved-film" to "42", opened)

        // Finds the remove button by its content description, which names the title.
        compose.onNodeWithContentDescription("Remove Saved Film").performClick()
        compose.onNodeWithText("Your list is empty. Add titles from their details page.").assertExists()
    }
}
