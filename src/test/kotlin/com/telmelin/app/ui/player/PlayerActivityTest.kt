/*
 * Launches the real PlayerActivity under Robolectric, on intents either built here or captured
 * from the app's starters. Each test waits until the ExoPlayer the activity holds is ready on a
 * URI containing an expected part. Every wait step idles the main looper and moves the compose
 * clock by 20 ms, giving the player's own threads real time between steps. setUp and tearDown
 * reset StubServer settings, history, decoders and the media cache, so that no test sees state
 * left by another.
 */
package com.telmelin.app.ui.player

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.PlayDownloadedItem
import com.telmelin.app.PlayLastLiveChannel
import com.telmelin.app.PlayLiveSportEvent
import com.telmelin.app.data.local.DownloadItem
import com.telmelin.app.data.local.MediaCacheManager
import com.telmelin.app.data.local.RecentHistoryManager
import com.telmelin.app.data.model.LiveSportItem
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.util.fetchAdConfig
import com.telmelin.app.util.webViewIn
import com.telmelin.stubs.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowClearKeyMediaDrm::class])
class PlayerActivityTest {
    /**
     * An empty rule, because Robolectric launches the activity. The rule is only used to find
     * nodes and to supply mainClock.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val series = "https://media-host.example/media/sample.mp4?subjectId=2001"
    /**
     * Assigned on each launch. tearDown destroys the last one unless a test already did, as the
     * saved-position test does.
     */
    private lateinit var controller: ActivityController<PlayerActivity>

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        // The host JVM has no codecs, so H.264 and AAC decoders must be registered before any
        // player is built.
        PlayerTestSupport.installDecoders()
    }

    @After
    fun tearDown() {
        // A player left running would go on posting to the main looper of the next test.
        if (::controller.isInitialized && !controller.get().isDestroyed) controller.pause().stop().destroy()
        // The saved progress outlives the test in this JVM.
        RecentHistoryManager.clearHistory(context)
        // Drops any fail list a test set, so later tests reach every URL again.
        StubServer.resetSettings()
        // Each test starts with an empty media cache, so a failing stand-in URL is not served from it.
        MediaCacheManager.release()
    }

    /**
     * Puts the URL and title into the intent and lets the block add the rest, such as subject,
     * episode or start position.
     */
    private fun launch(url: String, title: String, block: Intent.() -> Unit = {}): ExoPlayer =
        launch(Intent(context, PlayerActivity::class.java)
            .putExtra("EXTRA_STREAM_URL", url).putExtra("EXTRA_VIDEO_TITLE", title).apply(block))

    private fun launch(intent: Intent): ExoPlayer {
        // setup takes the activity through create, start and resume. The player is then read from
        // its private exoPlayer field, and the non-null assertion fails the test if it was never
        // created.
        controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        return PlayerTestSupport.playerOf(controller.get())!!
    }

    /** The player intent one of the app's starters sends from an activity. */
    private fun started(starter: (Context) -> Unit): Intent {
        // Robolectric needs the host activity registered before it can be built, as
        // RegisterComponentActivity does for the screen tests.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        starter(host)
        // The starter launches from the host, so the intent it sent is read from the host's
        // shadow.
        return shadowOf(host).nextStartedActivity
    }

    private fun Intent.title(subjectId: String, detailPath: String, season: Int = 1, episode: Int = 1) {
        putExtra("EXTRA_SUBJECT_ID", subjectId).putExtra("EXTRA_DETAIL_PATH", detailPath)
        putExtra("EXTRA_SEASON_NUM", season).putExtra("EXTRA_EPISODE_NUM", episode)
    }

    private fun liveEvents(): List<LiveSportItem> = runBlocking { MovieRepository().getLiveSports() }

    private fun runUntil(condition: () -> Boolean) =
        PlayerTestSupport.runUntil({ compose.mainClock.advanceTimeBy(20) }, condition = condition)

    private fun ExoPlayer.uri() = currentMediaItem?.localConfiguration?.uri?.toString() ?: ""
    /**
     * ENDED also passes, so a short stream that reaches its end between polls still counts. An
     * empty uriPart matches any URI. The IllegalStateException that runUntil's check throws on
     * timeout becomes an AssertionError carrying state, URI and player error.
     */
    private fun ExoPlayer.waitReady(uriPart: String = "") = try {
        runUntil {
            (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) && uri().contains(uriPart)
        }
    } catch (e: IllegalStateException) {
        throw AssertionError("state $playbackState uri ${uri()} error $playerError", playerError)
    }
    private fun waitText(text: String) = try {
        runUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: IllegalStateException) {
        val p = PlayerTestSupport.playerOf(controller.get())
        throw AssertionError("no '$text'; state ${p?.playbackState} uri ${p?.uri()} error ${p?.playerError}", p?.playerError)
    }

    @Test
    fun movieResumesFromItsSavedPositionAndShowsItsDuration() {
        val player = launch("https://media-host.example/media/sample.mp4", "Midnight Harbor") {
            title("1001", "midnight-harbor")
            putExtra("EXTRA_START_POSITION_MS", 1500L)
        }
        player.waitReady()
        // Resume must start at or after the 1500 ms asked for, since playback may already have
        // moved on.
        assertTrue(player.currentPosition >= 1500)
        // Substring matching finds the duration part of the time label, 00:03 after the slash.
        waitText("/ 00:03")
    }

    @Test
    fun switchingQualitySeasonEpisodeAndDubReloadsTheMatchingStream() {
        val player = launch("$series&se=1&ep=1", "The Quiet Valley - S1E1") { title("2001", "the-quiet-valley") }
        player.waitReady()
        waitText("720p")
        compose.onNodeWithText("720p").performClick()
        compose.onNodeWithText("1080p").performClick()
        // Choosing 1080p reloads the same subject, season and episode from the HLS stream instead
        // of the mp4.
        player.waitReady("stream.m3u8?subjectId=2001&se=1&ep=1")
        compose.onNodeWithText("S01").performClick()
        compose.onNodeWithText("Season 2").performClick()
        player.waitReady("se=2&ep=1")
        compose.onNodeWithText("E2").performClick()
        player.waitReady("se=2&ep=2")
        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText("Hindi").performClick()
        // The Hindi dub is a different subject, 2002, and keeps the current season 2 episode 2.
        player.waitReady("subjectId=2002&se=2&ep=2")
    }

    @Test
    fun aDubAskedForByLanguagePlaysItsOwnStream() {
        // With no stream URL the player has to find one itself, and EXTRA_DUB_LANGUAGE makes it
        // choose the Hindi subject for S1E1.
        val player = launch("", "The Quiet Valley - S1E1") {
            title("2001", "the-quiet-valley")
            putExtra("EXTRA_DUB_LANGUAGE", "Hindi")
        }
        player.waitReady("subjectId=2002&se=1&ep=1")
    }

    /** The plain view over the landscape player that takes its touches. */
    private fun touchOverlayIn(v: View): View? = if (v.javaClass == View::class.java && shadowOf(v).onTouchListener != null) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { touchOverlayIn(g.getChildAt(it)) } }

    @Test
    @Config(qualifiers = "television")
    fun aSlowSwipeUpOnTheLeftRaisesTheBrightness() {
        launch("$series&se=1&ep=1", "The Quiet Valley - S1E1") { title("2001", "the-quiet-valley") }.waitReady()
        val overlay = touchOverlayIn(controller.get().window.decorView)!!
        // The screen height is split into 120 units, and the touch starts at unit 100 near the
        // bottom, 10 px from the left edge.
        val unit = overlay.resources.displayMetrics.heightPixels / 120f
        var y = unit * 100
        fun touch(action: Int) = overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))
        touch(MotionEvent.ACTION_DOWN)
        // Each move covers half a unit, past the dead zone that tells a swipe from a tap
        y -= 41f
        touch(MotionEvent.ACTION_MOVE)
        // Read after the first move has crossed the dead zone, so only the ten later moves count.
        val brightness = controller.get().window.attributes.screenBrightness
        // Ten half-unit moves raise the finger by 5 units. The assertion expects 0.05 for them,
        // that is 0.01 per unit, within 0.001.
        repeat(10) { y -= unit / 2; touch(MotionEvent.ACTION_MOVE) }
        touch(MotionEvent.ACTION_UP)
        assertEquals(brightness + 0.05f, controller.get().window.attributes.screenBrightness, 0.001f)
    }

    @Test
    fun theEndOfAnEpisodeStartsTheNext() {
        // S1E3 is the last of the 3 listed episodes, so the next must come from season 2.
        val player = launch("$series&se=1&ep=3", "The Quiet Valley - S1E3") { title("2001", "the-quiet-valley", 1, 3) }
        // Held until the details (and so the next episode) are known; a real episode lasts longer.
        player.pause()
        waitText("Episodes (3)")
        player.play()
        player.waitReady("se=2&ep=")
    }

    @Test
    fun aFailingServerMovesToTheNextOne() {
        // Failing the media-host HLS path means the first event has to be played from its
        // media-proxy server instead.
        StubServer.setSettings("""{"fail":["media-host.example/hls/stream.m3u8"]}""")
        val events = liveEvents()
        // PlayLiveSportEvent starts the player for events[0] with the full list, and the intent it
        // sends is what gets launched here.
        val player = launch(started { PlayLiveSportEvent(it)(events[0], events) })
        player.waitReady("media-proxy.example/hls/stream.m3u8")
    }

    @Test
    fun whenEveryServerFailsTheErrorShows() {
        // With the title's mp4 URL failing, the player must end on the all-servers-failed message
        // and not be playing.
        StubServer.setSettings("""{"fail":["media-host.example/media/sample.mp4"]}""")
        val player = launch("https://media-host.example/media/sample.mp4", "Starlight Critters") { title("1003", "starlight-critters") }
        waitText("All stream servers failed to connect")
        assertFalse(player.isPlaying)
    }

    @Test
    fun aLiveEventAndAClearKeyEventPlay() {
        val events = liveEvents()
        val player = launch(started { PlayLiveSportEvent(it)(events[0], events) })
        player.waitReady("event=1")
        // The event list inside the player switches straight to the second event, the one with a
        // licence key.
        compose.onNodeWithText(events[1].matchTitle).performClick()
        player.waitReady("event=2")
        // A framework crypto type shows that the video format came through a DRM session.
        assertEquals(C.CRYPTO_TYPE_FRAMEWORK, player.videoFormat?.cryptoType)
        // The key id in the URL-safe, unpadded Base64 form that ClearKey JSON licences use, to be
        // looked for in the licence the shadow recorded.
        val kid = Base64.encodeToString(ByteArray(16) { i -> listOf(0x01, 0x23, 0x45, 0x67, 0x89, 0xab, 0xcd, 0xef)[i % 8].toByte() },
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // The licence is answered on the DRM request thread
        runUntil { ShadowClearKeyMediaDrm.lastLicence?.contains("\"kid\":\"$kid\"") == true }
    }

    @Test
    fun aLiveTvChannelPlaysAndChannelUpDownMoves() {
        val player = launch("https://media-host.example/hls/stream.m3u8?channel=harbor-news&server=1", "Harbor News")
        player.waitReady("harbor-news")
        waitText("LIVE TV")
        compose.onNodeWithContentDescription("Next Channel").performClick()
        player.waitReady("stadium-one")
        // PlayLastLiveChannel must now start stadium-one, so moving to the next channel also saved
        // it as the last played.
        assertTrue(started { PlayLastLiveChannel(it)() }.getStringExtra("EXTRA_STREAM_URL")!!.contains("stadium-one"))
        controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN))
        player.waitReady("harbor-news")
    }

    @Test
    fun anOfflineFilePlays() {
        val file = File(context.filesDir, "sample.mp4")
        // The sample is fetched through MediaCacheManager's client into filesDir, so it can be
        // played back from a local path.
        MediaCacheManager.getOkHttpClient().newCall(Request.Builder().url("https://media-host.example/media/sample.mp4").build()).execute()
            .use { file.writeBytes(it.body!!.bytes()) }
        // The last field is the local file path. The OFFLINE label confirms it played as a
        // download.
        val item = DownloadItem(1L, "1001", "midnight-harbor", "Midnight Harbor", "", "720p", "", file.path)
        val player = launch(started { PlayDownloadedItem(it)(item) })
        player.waitReady()
        waitText("OFFLINE")
    }

    @Test
    fun pipActionsRewindPauseAndForward() {
        val player = launch("https://media-host.example/media/sample.mp4", "Midnight Harbor") {
            title("1001", "midnight-harbor")
            putExtra("EXTRA_START_POSITION_MS", 1000L)
        }
        player.waitReady()
        fun pip(action: String) {
            // The broadcast is addressed to the app's own package. The main looper is then idled
            // so the receiver handles it before the assertion.
            context.sendBroadcast(Intent("com.telmelin.app.PIP_ACTION_$action").setPackage(context.packageName))
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        pip("PLAY_PAUSE")
        assertFalse(player.playWhenReady)
        pip("FORWARD")
        // Forward must land within 50 ms of the end, which a jump covers since the sample lasts
        // about three seconds.
        assertTrue(player.currentPosition >= player.duration - 50)
        pip("REWIND")
        // Rewind must go back more than 2 seconds from the end.
        assertTrue(player.currentPosition < player.duration - 2000)
    }

    @Test
    fun leavingThePlayerSavesThePosition() {
        val player = launch("https://media-host.example/media/sample.mp4", "Midnight Harbor") {
            title("1001", "midnight-harbor")
            putExtra("EXTRA_START_POSITION_MS", 1500L)
        }
        player.waitReady()
        player.pause()
        val position = player.currentPosition
        // Destroying the activity is what writes the progress, so the saved position must equal
        // the paused one exactly.
        controller.pause().stop().destroy()
        val saved = RecentHistoryManager.getHistoryForSubject(context, "1001")!!
        assertEquals(position, saved.positionMs)
        assertEquals("https://media-host.example/media/sample.mp4", saved.streamUrl)
    }

    @Test
    fun theDetailsPanelShowsTheSponsorAdView() {
        // Turns on the player_webview placement through the ad config fetch. The finally block
        // restores the settings and an empty config so later tests run without it.
        fetchAdConfig(context, """{"ad":{"player_webview":{"enabled":true}}}""")
        try {
            launch("https://media-host.example/media/sample.mp4", "Midnight Harbor") { title("1001", "midnight-harbor") }.waitReady()
            // The details panel's WebView is found in the window and must have loaded the
            // placement's page.
            assertEquals("https://uplcm.com/4/player-webview", shadowOf(webViewIn(controller.get().window.decorView)!!).lastLoadedUrl)
        } finally {
            StubServer.resetSettings()
            fetchAdConfig(context, "{}")
        }
    }
}
