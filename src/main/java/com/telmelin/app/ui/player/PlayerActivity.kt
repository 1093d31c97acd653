/*
 * Runs full-screen video playback: onCreate reads the launch intent's extras, decodes two JSON
 * lists and hands everything to AdaptivePlayerScreen. setPlayerInstance stores the ExoPlayer that
 * the activity then drives for picture-in-picture buttons, lifecycle pausing and final release.
 * The PiP buttons are broadcasts to this package, caught by pipActionReceiver, which is registered
 * in onCreate and unregistered in onDestroy. Each time the play state changes, updatePipParams
 * must run again so the middle button shows the right icon.
 */
package com.telmelin.app.ui.player

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.ExoPlayer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telmelin.app.data.model.LiveSportItem
import com.telmelin.app.data.model.StreamLinkItem
import com.telmelin.app.ui.theme.StreamfitTheme
import com.telmelin.app.util.DeviceUtils
import com.telmelin.app.util.SubtitleTtsManager

class PlayerActivity : ComponentActivity() {

    /**
     * Stays null until setPlayerInstance is called. Every use is null-safe, so before then the PiP
     * buttons and lifecycle pauses do nothing. onDestroy releases it and sets it back to null.
     */
    private var exoPlayer: ExoPlayer? = null

    /**
     * Gets the first look at every key event. Returning true consumes the event and skips the
     * default dispatch.
     */
    var onRemoteKeyEventListener: ((KeyEvent) -> Boolean)? = null

    private lateinit var audioManager: AudioManager

    /**
     * Released and cleared in onDestroy along with the player.
     */
    private var loudnessEnhancer: LoudnessEnhancer? = null

    /**
     * Rebuilds the PiP params at once so the buttons match the new player. Passing null builds
     * them with the Play icon.
     */
    fun setPlayerInstance(player: ExoPlayer?) {
        exoPlayer = player
        updatePipParams(player?.isPlaying == true)
    }

    /**
     * These action strings must match both the receiver's IntentFilter and the intents wrapped in
     * updatePipParams, or taps on the PiP buttons are never delivered.
     */
    companion object {
        private const val ACTION_PIP_REWIND = "com.telmelin.app.PIP_ACTION_REWIND"
        private const val ACTION_PIP_PLAY_PAUSE = "com.telmelin.app.PIP_ACTION_PLAY_PAUSE"
        private const val ACTION_PIP_FORWARD = "com.telmelin.app.PIP_ACTION_FORWARD"
    }

    /**
     * Handles taps on the three PiP RemoteActions. Each branch does nothing while exoPlayer is
     * null.
     */
    private val pipActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                ACTION_PIP_REWIND -> {
                    exoPlayer?.let { player ->
                        val position = player.currentPosition - 10000L
                        player.seekTo(position.coerceAtLeast(0L))
                    }
                }
                ACTION_PIP_PLAY_PAUSE -> {
                    exoPlayer?.let { player ->
                        if (player.isPlaying) {
                            player.pause()
                            updatePipParams(false)
                        } else {
                            player.play()
                            updatePipParams(true)
                        }
                    }
                }
                ACTION_PIP_FORWARD -> {
                    exoPlayer?.let { player ->
                        val position = player.currentPosition + 10000L
                        // An unknown duration is negative, for example Media3's C.TIME_UNSET, and
                        // becomes 0 here, which skips the clamp. With a known 100000 ms duration,
                        // forwarding from 95000 gives 105000, which is capped to 100000.
                        val duration = player.duration.coerceAtLeast(0L)
                        player.seekTo(if (duration > 0) position.coerceAtMost(duration) else position)
                    }
                }
            }
        }
    }

    /**
     * The listener wins over the normal focus and key handling whenever it returns true.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (onRemoteKeyEventListener?.invoke(event) == true) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // TVs are locked to landscape and all other devices to portrait.
        if (DeviceUtils.isTvDevice(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        
        val filter = IntentFilter().apply {
            addAction(ACTION_PIP_REWIND)
            addAction(ACTION_PIP_PLAY_PAUSE)
            addAction(ACTION_PIP_FORWARD)
        }
        // From Android 13 an export flag is required. RECEIVER_NOT_EXPORTED limits delivery to
        // this app, and the PendingIntents target it explicitly with setPackage.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pipActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(pipActionReceiver, filter)
        }

        // Both helpers are set up before the composable is built.
        com.telmelin.app.util.SubtitleTtsManager.attachContext(this)
        com.telmelin.app.util.SponsorAdManager.fetchRemoteConfig(this)
        
        // Missing string extras become empty strings, except the title, which falls back to
        // "Watching".
        val streamUrl = intent.getStringExtra("EXTRA_STREAM_URL") ?: ""
        val videoTitle = intent.getStringExtra("EXTRA_VIDEO_TITLE") ?: "Watching"
        val subjectId = intent.getStringExtra("EXTRA_SUBJECT_ID") ?: ""
        val detailPath = intent.getStringExtra("EXTRA_DETAIL_PATH") ?: ""
        val coverUrl = intent.getStringExtra("EXTRA_COVER_URL") ?: ""
        // Season and episode are kept at 1 or more, so an extra of 0 or -3 becomes 1.
        val seasonNum = intent.getIntExtra("EXTRA_SEASON_NUM", 1).coerceAtLeast(1)
        val episodeNum = intent.getIntExtra("EXTRA_EPISODE_NUM", 1).coerceAtLeast(1)

        val startPositionMs = intent.getLongExtra("EXTRA_START_POSITION_MS", 0L)
        val dubLang = intent.getStringExtra("EXTRA_DUB_LANGUAGE") ?: ""
        val dubSubjectId = intent.getStringExtra("EXTRA_DUB_SUBJECT_ID") ?: ""
        val dubDetailPath = intent.getStringExtra("EXTRA_DUB_DETAIL_PATH") ?: ""
        val dubName = intent.getStringExtra("EXTRA_DUB_NAME") ?: ""
        val isOffline = intent.getBooleanExtra("EXTRA_IS_OFFLINE", false)
        val isLiveEvent = intent.getBooleanExtra("EXTRA_IS_LIVE_EVENT", false)
        val licenseKey = intent.getStringExtra("EXTRA_LICENSE_KEY") ?: ""
        val serversJson = intent.getStringExtra("EXTRA_SERVERS_JSON") ?: ""

        val allEventsJson = intent.getStringExtra("EXTRA_ALL_EVENTS_JSON") ?: ""
        // Blank, malformed or null-decoding JSON all give an empty list, so the screen never gets
        // a null list.
        val allEventsList = try {
            if (allEventsJson.isNotBlank()) {
                val type = object : TypeToken<List<LiveSportItem>>() {}.type
                Gson().fromJson<List<LiveSportItem>>(allEventsJson, type) ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList<LiveSportItem>()
        }

        // Uses the same fallback rules as the events list, applied to the server list.
        val extraServersList = try {
            if (serversJson.isNotBlank()) {
                val type = object : TypeToken<List<StreamLinkItem>>() {}.type
                Gson().fromJson<List<StreamLinkItem>>(serversJson, type) ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }

        // onBack closes the activity. onEnterPip goes through enterPipMode so the actions are
        // refreshed before entering.
        setContent {
            StreamfitTheme {
                AdaptivePlayerScreen(
                    url = streamUrl,
                    title = videoTitle,
                    subjectId = subjectId,
                    detailPath = detailPath,
                    coverUrl = coverUrl,
                    seasonNum = seasonNum,
                    episodeNum = episodeNum,
                    startPositionMs = startPositionMs,
                    dubLanguage = dubLang,
                    dubSubjectId = dubSubjectId,
                    dubDetailPath = dubDetailPath,
                    dubName = dubName,
                    isOffline = isOffline,
                    isLiveEvent = isLiveEvent,
                    licenseKey = licenseKey,
                    liveEventsList = allEventsList,
                    extraServersList = extraServersList,
                    onBack = { finish() },
                    onEnterPip = { enterPipMode() }
                )
            }
        }
    }

    /**
     * Does nothing below Android O, where PiP params do not exist. FLAG_UPDATE_CURRENT replaces
     * the extras of an existing PendingIntent that has the same request code.
     */
    fun updatePipParams(isPlaying: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val flag = PendingIntent.FLAG_UPDATE_CURRENT or 
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0

            val rewindIntent = Intent(ACTION_PIP_REWIND).setPackage(packageName)
            // Request codes 101, 102 and 103 keep the three broadcasts apart, since their intents
            // differ only by action.
            val rewindPI = PendingIntent.getBroadcast(this, 101, rewindIntent, flag)
            val rewindAction = RemoteAction(
                Icon.createWithResource(this, android.R.drawable.ic_media_rew),
                "Rewind 10s", "Rewind 10s", rewindPI
            )

            val playPauseIntent = Intent(ACTION_PIP_PLAY_PAUSE).setPackage(packageName)
            val playPausePI = PendingIntent.getBroadcast(this, 102, playPauseIntent, flag)
            // Both branches share one PendingIntent; only the icon and label change with
            // isPlaying.
            val playPauseAction = if (isPlaying) {
                RemoteAction(
                    Icon.createWithResource(this, android.R.drawable.ic_media_pause),
                    "Pause", "Pause", playPausePI
                )
            } else {
                RemoteAction(
                    Icon.createWithResource(this, android.R.drawable.ic_media_play),
                    "Play", "Play", playPausePI
                )
            }

            val forwardIntent = Intent(ACTION_PIP_FORWARD).setPackage(packageName)
            val forwardPI = PendingIntent.getBroadcast(this, 103, forwardIntent, flag)
            val forwardAction = RemoteAction(
                Icon.createWithResource(this, android.R.drawable.ic_media_ff),
                "Forward 10s", "Forward 10s", forwardPI
            )

            val actions = listOf(rewindAction, playPauseAction, forwardAction)

            val paramsBuilder = PictureInPictureParams.Builder()
                .setAspectRatio(android.util.Rational(16, 9))
                .setActions(actions)

            // On Android 12 and later, this lets the system enter PiP by itself when the user
            // navigates away, under the same rule as onUserLeaveHint: a phone or tablet that plays.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                paramsBuilder.setAutoEnterEnabled(isPlaying && !DeviceUtils.isTvDevice(this))
            }

            // Any failure is swallowed, and the previously set params stay in effect.
            try {
                setPictureInPictureParams(paramsBuilder.build())
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Refreshes the actions first. The params passed here carry only the aspect ratio and are
     * combined with those already set, so the three buttons still appear.
     */
    fun enterPipMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updatePipParams(exoPlayer?.isPlaying == true)
            val pipParams = PictureInPictureParams.Builder()
                .setAspectRatio(android.util.Rational(16, 9))
                .build()
            try {
                enterPictureInPictureMode(pipParams)
            } catch (e: Exception) {
                // Ignore if failed
            }
        }
    }

    /**
     * Only phones and tablets auto-enter PiP, and only while media is actually playing.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (!DeviceUtils.isTvDevice(this)) {
            if (exoPlayer?.isPlaying == true) {
                enterPipMode()
            }
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Refreshes the buttons so they reflect the state at the moment the window shrinks.
        if (isInPictureInPictureMode) {
            updatePipParams(exoPlayer?.isPlaying == true)
        } else {
            // Leaving PiP while the lifecycle is below STARTED means the window was dismissed
            // rather than expanded, so playback and speech stop.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                exoPlayer?.pause()
                SubtitleTtsManager.onPause()
            }
        }
    }

    /**
     * Only the subtitle speech stops here. The player keeps running so video can go on in PiP.
     */
    override fun onPause() {
        super.onPause()
        SubtitleTtsManager.onPause()
    }

    override fun onStop() {
        super.onStop()
        // In PiP the activity may be stopped while still visible, so playback is paused only
        // outside PiP.
        if (!isInPictureInPictureMode) {
            exoPlayer?.pause()
            SubtitleTtsManager.onPause()
        }
    }

    /**
     * Errors from unregistering are swallowed, so the cleanup below still runs. The speech manager
     * gets the player before it is released, and both references are cleared afterward.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(pipActionReceiver)
        } catch (e: Exception) {
            // Ignore
        }
        SubtitleTtsManager.destroy(exoPlayer)
        loudnessEnhancer?.release()
        loudnessEnhancer = null
        exoPlayer?.release()
        exoPlayer = null
    }
}
