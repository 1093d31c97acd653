/*
 * Composes DownloadsScreen, then starts a real download from StubServer's media host, so the list
 * has to react to MediaDownloadManager's flow. Once the row shows Downloaded, the test checks the
 * quality and availability text. It also checks that tapping the title opens its details by detail
 * path and subject id, and that Play hands over an item whose play URI is a local file.
 */
package com.telmelin.app.ui.downloads

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.data.local.DownloadItem
import com.telmelin.app.data.local.MediaDownloadManager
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadsScreenTest {
    @OptIn(ExperimentalTestApi::class)
    private val compose = createComposeRule(StandardTestDispatcher())
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    @Test
    fun listsADownloadAndPlaysTheFinishedFileOffline() {
        StubServer.ensureStarted()
        val context = ApplicationProvider.getApplicationContext<Application>()
        var played: DownloadItem? = null
        var opened: Pair<String, String>? = null
        compose.setContent { DownloadsScreen(onPlayItem = { played = it }, onOpenDetails = { p, s -> opened = p to s }) }
        // Starts the download after setContent, so the row has to appear through the screen's
        // observation of the flow rather than in its first frame.
        MediaDownloadManager.startDownload(context, "1003", "starlight-critters", "Starlight Critters", "", "480p",
            "https://media-host.example/media/sample.mp4")

        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Downloaded")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("480p", substring = true).assertExists()
        compose.onNodeWithText("available", substring = true).assertExists()
        compose.onNodeWithText("Starlight Critters").performClick()
        // onOpenDetails gets the detail path and subject id that were given to startDownload.
        assertEquals("starlight-critters" to "1003", opened)
        compose.onNodeWithContentDescription("Play").performClick()
        assertTrue(played!!.getPlayUri().startsWith("file://"))
    }
}
