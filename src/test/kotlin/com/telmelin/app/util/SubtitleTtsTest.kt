/*
 * Exercises SubtitleTtsManager and its TranslatorPanel. An episode's captions come from
 * MovieRepository through StubServer and are translated into the target language. syncWithPlayback
 * then speaks the cue at the playback position. It uses Robolectric's TextToSpeech shadow when the
 * language has an on-device voice, and a MediaPlayer otherwise. While it speaks, the ExoPlayer's
 * volume is lowered to 0.2. setUp attaches the context and builds a fresh player before each test.
 * tearDown switches the manager off, destroys its state and releases the player, so the singleton
 * carries nothing into the next test.
 */
package com.telmelin.app.util

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.data.waitOnMain
import com.telmelin.app.ui.player.TranslatorPanel
import com.telmelin.stubs.StubServer
import java.util.Locale
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SubtitleTtsTest {
    @OptIn(ExperimentalTestApi::class)
    private val rule = createComposeRule(StandardTestDispatcher())
    /**
     * This is a getter, so each access reads the application of the test that is currently
     * running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var player: ExoPlayer

    // The compose rule's host activity is not in the app manifest, so it is registered first.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(rule)

    @Before
    fun setUp() {
        SubtitleTtsManager.attachContext(app)
        player = ExoPlayer.Builder(app).build()
    }

    @After
    fun tearDown() {
        // The manager is switched off and destroyed before the player is released, because destroy
        // still takes the player.
        SubtitleTtsManager.toggleEnabled(false)
        SubtitleTtsManager.destroy(player)
        player.release()
    }

    /** The stand-in's "Midnight Harbor" has three caption lines (stubs/data/en.srt). */
    private fun loadHarborCaptions() {
        SubtitleTtsManager.loadCaptionsForEpisode(MovieRepository(), "1001", "midnight-harbor", 1, 1)
        // Loading is asynchronous, so the test polls until all three cues are in.
        waitOnMain("captions") { SubtitleTtsManager.totalCuesCount == 3 }
    }

    /** Switches on in [lang] with the captions loaded and the engine started. */
    private fun switchOnWithCaptions(lang: String) {
        loadHarborCaptions()
        SubtitleTtsManager.setTargetLang(lang)
        SubtitleTtsManager.toggleEnabled(true)
        // The shadow engine never initialises by itself. Calling onInit with SUCCESS completes the
        // start that toggleEnabled began.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The helper returns only after every line is translated, so each test starts with all
        // three translations.
        waitOnMain("translations") { SubtitleTtsManager.pretranslatedCount == 3 }
    }

    /**
     * This registers an on-device Hindi voice. The Bengali test adds no voice and expects the
     * cloud voice instead.
     */
    private fun addHindiVoice() = ShadowTextToSpeech.addVoice(
        Voice("hi-in-x-female", Locale("hi", "IN"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet())
    )

    @Test
    fun switchingOnInHindiTranslatesTheCaptions() {
        loadHarborCaptions()
        rule.setContent { TranslatorPanel(onDismiss = {}) }
        rule.onNodeWithText("Hindi").performClick()
        // onNode requires exactly one toggleable node, which is the on/off switch. The language is
        // chosen before the switch is turned on.
        rule.onNode(isToggleable()).performClick()
        waitOnMain("translations") { SubtitleTtsManager.pretranslatedCount == 3 }
        rule.onNodeWithText("3/3 lines translated").assertIsDisplayed()
        // The status shows 3 of 3 lines as 100% and names the target language in upper case.
        rule.onNodeWithText("100% Dialogues Pre-translated into HI").assertIsDisplayed()
    }

    @Test
    fun passingACueSpeaksItsTranslationWhileTheVideoIsDucked() {
        addHindiVoice()
        switchOnWithCaptions("hi")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // 1500 ms falls inside the first cue, so its translation is spoken. StubServer's
        // translation puts "[hi] " in front of the original text.
        SubtitleTtsManager.syncWithPlayback(1500L, player)
        assertEquals("[hi] The harbor lights came on at midnight.", tts.lastSpokenText)
        // The video is ducked to 0.2 while the line is spoken.
        assertEquals(0.2f, player.volume, 0.001f)
        // Running the main looper's pending work is expected to bring the volume back to 1.0.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1.0f, player.volume, 0.001f)
    }

    @Test
    fun aLanguageWithoutAnOnDeviceVoicePlaysTheCloudVoice() {
        // Every shadow MediaPlayer reports a 5,000 ms duration so that it can prepare and start
        // playing.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_000, 0) }
        var cloudVoice: android.media.MediaPlayer? = null
        // This captures the MediaPlayer the manager creates for the cloud voice.
        ShadowMediaPlayer.setCreateListener { mp, _ -> cloudVoice = mp }
        switchOnWithCaptions("bn")
        SubtitleTtsManager.syncWithPlayback(1500L, player)
        waitOnMain("cloud voice") { cloudVoice?.isPlaying == true }
        // The on-device engine spoke nothing, because the whole line went to the cloud voice.
        assertEquals(null, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        assertEquals(0.2f, player.volume, 0.001f)
        // The cloud audio was fetched through StubServer at one of these two paths.
        assertTrue(StubServer.records("request").any { it["path"] == "/api/tts" || it["path"] == "/translate_tts" })
    }

    @Test
    fun switchingOffStopsSpeech() {
        addHindiVoice()
        switchOnWithCaptions("hi")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        rule.setContent { TranslatorPanel(onDismiss = {}) }
        SubtitleTtsManager.syncWithPlayback(1500L, player)
        // Switching off while the first line is being spoken is expected to stop the engine.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("AI Audio Translator is off").assertIsDisplayed()
        assertTrue(tts.isStopped)
        // A later playback position must not start new speech once the manager is off. The spoken
        // list keeps only the line from before the switch.
        SubtitleTtsManager.syncWithPlayback(2100L, player)
        assertEquals(listOf("[hi] The harbor lights came on at midnight."), tts.spokenTextList)
        assertEquals(1.0f, player.volume, 0.001f)
    }

    @Test
    fun aTitleWithoutCaptionsShowsTheWaitingStatus() {
        // Captions left over from another title are loaded first. Loading a title that has no
        // captions must clear them to zero cues.
        SubtitleTtsManager.loadCaptions("1\n00:00:01,000 --> 00:00:02,000\nLeft over from the last title\n")
        SubtitleTtsManager.loadCaptionsForEpisode(MovieRepository(), "1003", "starlight-critters", 1, 1)
        waitOnMain("captions cleared") { SubtitleTtsManager.totalCuesCount == 0 }
        rule.setContent { TranslatorPanel(onDismiss = {}) }
        rule.onNode(isToggleable()).performClick()
        // With no cues loaded, switching on shows the waiting status instead of a progress count.
        rule.onNodeWithText("Ready. Waiting for subtitle track...").assertIsDisplayed()
    }
}
