/*
 * Draws the fullscreen landscape video player in Jetpack Compose: a Media3 PlayerView shows the
 * picture, a transparent Android View turns raw touches into seek, volume and brightness gestures,
 * HUD chips sit above both, and a control layer fades in and out on top. Playback state comes in
 * as parameters and user actions go out through callbacks, so the caller owns the state. The touch
 * listener is the exception: it seeks the ExoPlayer and resets its speed itself, then reports
 * through onSeekTo and onFastForward2xChange. Gesture progress is kept in remembered state that
 * the seek HUD reads while the finger is down. The control layer shows either a lock-only view, a
 * live-stream layout with channel and server controls, or an on-demand layout with a seek bar and
 * buffer readout.
 */
package com.telmelin.app.ui.player

import android.view.MotionEvent
import android.view.View
import android.view.GestureDetector
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.ui.theme.AccentCyan
import com.telmelin.app.ui.theme.AccentEmerald
import com.telmelin.app.ui.theme.AccentGold
import com.telmelin.app.ui.theme.BgCard
import com.telmelin.app.ui.theme.TextMuted
import com.telmelin.app.ui.theme.TextSecondary

/**
 * Has no playback state of its own: every value it shows comes from the parameters, and it keeps
 * only the gesture-tracking and seek-preview state declared below. The live-stream parameters
 * default to an on-demand setup with no channel or server controls. The channel callbacks must be
 * non-null for their buttons to replace the ten-second skip buttons.
 */
@Composable
fun LandscapePlayerView(
    player: ExoPlayer?,
    currentVideoTitle: String,
    detail: SubjectDetail?,
    selectedDub: DubInfo?,
    isBuffering: Boolean,
    loadingStatusText: String,
    isPlaying: Boolean,
    currentPosition: Long,
    totalDuration: Long,
    bufferedPosition: Long,
    bufferedAheadMs: Long,
    playbackSpeed: Float,
    isFastForwarding2x: Boolean,
    onFastForward2xChange: (Boolean) -> Unit,
    showControls: Boolean,
    isLocked: Boolean,
    onToggleLock: () -> Unit,
    resizeMode: Int,
    onToggleResizeMode: () -> Unit,
    onEnterPip: () -> Unit,
    onExitFullscreen: () -> Unit,
    onTogglePlayPause: () -> Unit,
    onRewind10: () -> Unit,
    onForward10: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onCyclePlaybackSpeed: () -> Unit,
    onSwitchDub: (DubInfo) -> Unit,
    hasNextEpisode: Boolean,
    onPlayNextEpisode: () -> Unit,
    gestureDetector: GestureDetector,
    volumePercent: Int,
    brightnessPercent: Int,
    showVolumeOverlay: Boolean,
    showBrightnessOverlay: Boolean,
    onVolumeAdjust: (Int) -> Unit,
    onBrightnessAdjust: (Int) -> Unit,
    onResetOverlayToken: () -> Unit,
    audioSyncOffsetMs: Long = 0L,
    onOpenAudioSync: () -> Unit = {},
    onOpenTranslator: () -> Unit = {},
    isLiveStream: Boolean = false,
    channelNumber: Int = 0,
    onNextChannel: (() -> Unit)? = null,
    onPrevChannel: (() -> Unit)? = null,
    onSwitchLiveServer: ((Int) -> Unit)? = null,
    currentServerIndex: Int = 0,
    serverCount: Int = 0
) {
    // Touch tracking state
    var initialTouchX by remember { mutableFloatStateOf(0f) }
    // After every vertical-swipe step, initialTouchY is moved to the latest y, so each move
    // reports only the distance since the previous one. initialTouchX keeps the down position for
    // the whole gesture and decides which half of the screen was touched.
    var initialTouchY by remember { mutableFloatStateOf(0f) }
    // The two gesture flags are never both true. Once one is set it stays set until the next
    // ACTION_DOWN or the gesture ends, so a drag cannot change from seeking to volume halfway
    // through.
    var isHorizontalScrub by remember { mutableStateOf(false) }
    var isVerticalSwipe by remember { mutableStateOf(false) }
    // Player position captured at ACTION_DOWN; every scrub move is measured from this fixed point,
    // not from the position that keeps changing during playback.
    var scrubStartPos by remember { mutableLongStateOf(0L) }
    
    // Drives the seek HUD, and also gates the commit on ACTION_UP: a scrub seeks only if at least
    // one move computed a target.
    var showSeekOverlay by remember { mutableStateOf(false) }
    // Preview position in milliseconds, always clamped into the valid range before it is stored.
    var seekTargetTime by remember { mutableLongStateOf(0L) }
    // Signed whole-second offset shown above the preview time, such as "+22s" or "-5s".
    var seekDeltaText by remember { mutableStateOf("") }

    // Latest parameter values, read from inside the touch listener
    val currentExoPlayer = androidx.compose.runtime.rememberUpdatedState(player)
    // Speed the player returns to when a 2x hold or any gesture ends, so the temporary
    // fast-forward never overwrites the chosen speed.
    val currentPlaybackSpeed = androidx.compose.runtime.rememberUpdatedState(playbackSpeed)
    val currentIsFastForwarding = androidx.compose.runtime.rememberUpdatedState(isFastForwarding2x)
    val currentIsLocked = androidx.compose.runtime.rememberUpdatedState(isLocked)
    // The duration parameter is used first; the player's own duration is read only when this is
    // zero or less.
    val currentTotalDuration = androidx.compose.runtime.rememberUpdatedState(totalDuration)

    // Later children are drawn above earlier ones, so the order here sets the stack: video at the
    // bottom, then the touch overlay, the HUD chips, and the controls on top.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Video surface
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The built-in Media3 controller is turned off so that only the Compose
                    // controls below are shown and none of them appear twice.
                    useController = false
                    // Keeps the display awake while this view is attached, so the screen does not
                    // dim during playback.
                    keepScreenOn = true
                    this.resizeMode = resizeMode
                    this.player = player
                }
            },
            update = { playerView ->
                if (playerView.player != player) {
                    playerView.player = player
                }
                if (playerView.resizeMode != resizeMode) {
                    playerView.resizeMode = resizeMode
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // Transparent overlay that handles the touch gestures
        AndroidView(
            factory = PlainViewFactory,
            update = { touchOverlay ->
                touchOverlay.setOnTouchListener { _, event ->
                    if (currentIsLocked.value) {
                        // While locked only a tap on the lock button area (left edge, vertically centred) unlocks
                        val screenHeight = touchOverlay.context.resources.displayMetrics.heightPixels
                        // Vertical centre of the display in pixels. The unlock hit box is centred
                        // on it, matching the CenterStart position of the Unlock button.
                        val halfPos = screenHeight / 2f
                        val density = touchOverlay.context.resources.displayMetrics.density
                        // Hit box is 100dp wide from the left edge and 100dp tall. For example, at
                        // density 2.75 on a 1080 px high display it covers x 0..275 and y
                        // 402.5..677.5.
                        val lockBtnHalfHeight = 50f * density
                        val lockBtnTop = halfPos - lockBtnHalfHeight
                        val lockBtnBottom = halfPos + lockBtnHalfHeight
                        
                        // Both ranges are closed, so a touch exactly on the box edge still counts
                        // as inside.
                        val isInsideLockButton = event.x in 0f..(100f * density) && 
                                                event.y in lockBtnTop..lockBtnBottom

                        // Only a finger lift can unlock. Down and move events go straight to the
                        // gestureDetector, so taps are still recognised while none of the scrub,
                        // volume or brightness logic runs.
                        if (event.action == MotionEvent.ACTION_UP) {
                            // The box counts only while the controls, and with them the Unlock
                            // button, are visible. With the controls hidden, the same lift is
                            // passed to the gestureDetector instead.
                            if (showControls && isInsideLockButton) {
                                onToggleLock()
                            } else {
                                gestureDetector.onTouchEvent(event)
                            }
                        } else {
                            gestureDetector.onTouchEvent(event)
                        }
                        // Consuming every locked event means nothing underneath receives touches
                        // while the screen is locked.
                        return@setOnTouchListener true
                    }

                    // While a 2x hold is active, the detector and all scrub and swipe handling are
                    // bypassed; the only thing this branch waits for is the end of the touch.
                    if (currentIsFastForwarding.value) {
                        // Clears any half-started scrub or swipe so that the next gesture starts
                        // classifying from scratch and no seek preview is left on screen.
                        isHorizontalScrub = false
                        isVerticalSwipe = false
                        showSeekOverlay = false
                        when (event.action) {
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                                onFastForward2xChange(false)
                                // The player's speed is reset directly as well as through the
                                // callback, so playback leaves 2x at once without waiting for the
                                // caller.
                                currentExoPlayer.value?.setPlaybackSpeed(currentPlaybackSpeed.value)
                            }
                        }
                        // Events are consumed here, so the release does not also reach the normal
                        // ACTION_UP handling below.
                        return@setOnTouchListener true
                    }

                    // In the normal path the detector sees every event first, so taps and other
                    // detector gestures run alongside the scrub and swipe tracking below.
                    gestureDetector.onTouchEvent(event)

                    // Sizes come from the display metrics, not the overlay's own size. Because the
                    // overlay fills the screen in landscape, the two should match.
                    val screenWidth = touchOverlay.context.resources.displayMetrics.widthPixels.toFloat()
                    val screenHeight = touchOverlay.context.resources.displayMetrics.heightPixels.toFloat()

                    when (event.action) {
                        // A new touch clears the previous gesture's classification and records
                        // where it started. Secondary-pointer events carry ACTION_POINTER_* values
                        // and match no branch.
                        MotionEvent.ACTION_DOWN -> {
                            initialTouchX = event.x
                            initialTouchY = event.y
                            isHorizontalScrub = false
                            isVerticalSwipe = false
                            // With no player attached, scrubbing is measured from position zero.
                            scrubStartPos = currentExoPlayer.value?.currentPosition ?: 0L
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // dx is positive for a drag to the right. dy is positive for a drag
                            // upward, because screen y grows downward.
                            val dx = event.x - initialTouchX
                            val dy = initialTouchY - event.y

                            // A gesture is classified only once, on the first move that passes the
                            // 40 px dead zone; small jitters before that do nothing.
                            if (!isHorizontalScrub && !isVerticalSwipe) {
                                // Horizontal wins only when |dx| passes 40 px and is strictly
                                // larger than |dy|. For example, dx 50, dy 30 gives a scrub, while
                                // dx 45, dy 45 or dx 50, dy 60 gives a vertical swipe.
                                if (kotlin.math.abs(dx) > 40f && kotlin.math.abs(dx) > kotlin.math.abs(dy)) {
                                    isHorizontalScrub = true
                                } else if (kotlin.math.abs(dy) > 40f) {
                                    isVerticalSwipe = true
                                }
                            }

                            // Width is checked above zero before it is used as a divisor.
                            if (isHorizontalScrub && screenWidth > 0) {
                                // For example, a totalDuration of 0 with the player reporting
                                // 3,600,000 ms gives a limit of one hour.
                                val durationLimit = if (currentTotalDuration.value > 0) currentTotalDuration.value else (currentExoPlayer.value?.duration ?: 0L)
                                // A full screen-width swipe seeks 90 seconds
                                val seekShift = ((dx / screenWidth) * 90000f).toLong()
                                // Offset scales linearly with drag distance. On a 2400 px wide
                                // screen, dx 600 gives 600/2400 × 90000 = 22,500 ms, and a start
                                // at 60,000 ms gives a target of 82,500 ms.
                                val targetPos = scrubStartPos + seekShift
                                // Target is clamped to 0..duration. When no duration is known
                                // (zero or less), only the lower bound applies, through
                                // Long.MAX_VALUE.
                                seekTargetTime = targetPos.coerceIn(0L, if (durationLimit > 0) durationLimit else Long.MAX_VALUE)
                                // Long division truncates toward zero, so +22,500 ms shows as
                                // "+22s" and -22,500 ms as "-22s". Any shift under one second
                                // shows as "+0s" or "0s".
                                seekDeltaText = if (seekShift >= 0) "+${seekShift / 1000}s" else "${seekShift / 1000}s"
                                // Setting this flag also arms the seek that is committed on
                                // ACTION_UP.
                                showSeekOverlay = true
                            } else if (isVerticalSwipe && screenHeight > 0) {
                                // A full-height swipe maps to 120 units. On a 1080 px high screen,
                                // moving up 90 px gives 90/1080 × 120 = 10, and moving down gives
                                // a negative value.
                                val swipeDelta = (dy / screenHeight) * 120f
                                // The side is chosen from where the finger first went down: the
                                // right half controls volume and the left half controls
                                // brightness.
                                if (initialTouchX > screenWidth / 2f) {
                                    onVolumeAdjust(swipeDelta.toInt())
                                    // Moving the reference by the whole units applied makes each
                                    // callback receive an increment, not a running total from the
                                    // start of the swipe, and keeps the remainder of a slow move.
                                    initialTouchY -= swipeDelta.toInt() * screenHeight / 120f
                                } else {
                                    onBrightnessAdjust(swipeDelta.toInt())
                                    initialTouchY -= swipeDelta.toInt() * screenHeight / 120f
                                }
                            }
                        }
                        // Every gesture ends here whether it was a scrub, a swipe or a plain tap,
                        // and the cleanup below runs in all cases.
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            // The seek is committed only if the gesture was a scrub and a move
                            // actually computed a target; a tap with no movement never seeks.
                            if (isHorizontalScrub && showSeekOverlay) {
                                // The player seeks at once, and the caller is told through
                                // onSeekTo so its position state can follow.
                                currentExoPlayer.value?.seekTo(seekTargetTime)
                                onSeekTo(seekTargetTime)
                                showSeekOverlay = false
                            }
                            // Any 2x state is cleared and the chosen speed restored on every lift
                            // or cancel, not only when the hold branch above was active.
                            onFastForward2xChange(false)
                            currentExoPlayer.value?.setPlaybackSpeed(currentPlaybackSpeed.value)
                            // Called at the end of every unlocked gesture.
                            onResetOverlayToken()
                            // Both flags are cleared, so the next gesture must pass the dead zone
                            // again before it is classified.
                            isHorizontalScrub = false
                            isVerticalSwipe = false
                        }
                    }
                    // Returning true consumes every event, so the video surface underneath never
                    // receives touches directly.
                    true
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // 2X Speed Indicator
        if (isFastForwarding2x) {
            // Shown from the parameter, not from listener state, so the chip follows whatever the
            // caller sets in response to onFastForward2xChange.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 36.dp)
                    .background(Color.Black.copy(alpha = 0.85f), RoundedCornerShape(20.dp))
                    .border(1.dp, AccentEmerald, RoundedCornerShape(20.dp))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.FastForward, contentDescription = null, modifier = Modifier.size(16.dp), tint = AccentEmerald)
                    Spacer(Modifier.width(6.dp))
                    Text("2X Speed >>", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Next Episode countdown chip
        if (hasNextEpisode && totalDuration > 45000) {
            // Milliseconds left in the current item, computed on each recomposition as the
            // position parameter changes.
            val remainingMs = totalDuration - currentPosition
            // The chip appears only for items longer than 45 s and only in the last 35 s, hiding
            // in the final second. For example, 12,500 ms remaining shows "Next Ep in 12s".
            if (remainingMs in 1000..35000) {
                // The lower bound of one keeps the label from reading 0s.
                val secondsLeft = (remainingMs / 1000).coerceAtLeast(1)
                // The whole chip is clickable and skips straight to the next episode without
                // waiting for the countdown.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 24.dp, bottom = 64.dp)
                        .background(Color.Black.copy(alpha = 0.85f), RoundedCornerShape(10.dp))
                        .border(1.dp, AccentEmerald, RoundedCornerShape(10.dp))
                        .clickable { onPlayNextEpisode() }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column {
                            Text("Next Ep in ${secondsLeft}s", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            Text("Play Now", color = AccentEmerald, fontSize = 10.sp)
                        }
                        Spacer(Modifier.width(6.dp))
                        Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(16.dp), tint = AccentEmerald)
                    }
                }
            }
        }

        // Volume & Brightness Gesture HUD Overlays
        if (showVolumeOverlay) {
            // Centred HUD, shown while the caller's volume overlay flag is set, independent of
            // whether the controls are visible.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(12.dp))
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Values above 100 are treated as boost: the icon changes to VolumeUp and the
                    // tint turns gold.
                    Icon(
                        imageVector = if (volumePercent > 100) Icons.Default.VolumeUp else Icons.Default.VolumeDown,
                        contentDescription = "Volume",
                        modifier = Modifier.size(36.dp),
                        tint = if (volumePercent > 100) AccentGold else AccentEmerald
                    )
                    Spacer(Modifier.height(6.dp))
                    // For example, 130 reads "Boost: 130%" and 80 reads "Volume: 80%".
                    Text("${if (volumePercent > 100) "Boost: " else "Volume: "}$volumePercent%", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Centred like the volume HUD; if both flags are set, this one is drawn on top.
        if (showBrightnessOverlay) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(12.dp))
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.BrightnessMedium, contentDescription = "Brightness", modifier = Modifier.size(36.dp), tint = AccentCyan)
                    Spacer(Modifier.height(6.dp))
                    Text("Brightness: $brightnessPercent%", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Time seek indicator HUD
        if (showSeekOverlay) {
            // Reads seekTargetTime and seekDeltaText, which the listener updates on each scrub
            // move, so the preview follows the finger before any seek happens.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(12.dp))
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(seekDeltaText, color = AccentEmerald, fontSize = 18.sp, fontWeight = FontWeight.Black)
                    // Shows the clamped target position against the total duration.
                    Text("${formatDuration(seekTargetTime)} / ${formatDuration(totalDuration)}", color = Color.White, fontSize = 14.sp)
                }
            }
        }

        // ── Player controls ─────────────────────────────────────
        AnimatedVisibility(
            visible = showControls,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Every branch below is built inside this fading layer, so hiding the controls also
            // hides the lock button, top bar and bottom bar together.
            Box(modifier = Modifier.fillMaxSize()) {
                // While locked, only the unlock button is drawn. Its position matches the hit box
                // the touch listener checks when the screen is locked.
                if (isLocked) {
                    // Only the unlock button is shown while the controls are locked
                    IconButton(
                        onClick = onToggleLock,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 24.dp)
                            .background(Color.Black.copy(alpha = 0.6f), CircleShape)
                            .size(48.dp)
                    ) {
                        landscapeUnlockIcon()
                    }
                } else {
                    // ── Top bar: back, title, live server and action buttons ──
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.TopCenter)
                            .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.85f), Color.Transparent)))
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        // SpaceBetween pushes the back, title and server group to the left and the
                        // action buttons to the right.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Exit Fullscreen
                                IconButton(onClick = onExitFullscreen) {
                                    Text("Exit", color = Color.White)
                                }
                                Spacer(Modifier.width(8.dp))
                                // Title
                                Text(currentVideoTitle, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                                // The server chip appears only for live streams that have more
                                // than one server.
                                if (isLiveStream && serverCount > 1) {
                                    Spacer(Modifier.width(10.dp))
                                    // Live server switch chip
                                    Surface(
                                        modifier = Modifier.clickable {
                                            // The index wraps with modulo. For example, with 3
                                            // servers, index 2 goes to (2 + 1) % 3 = 0, and the
                                            // chip label reads "Server 3/3" before the tap.
                                            onSwitchLiveServer?.invoke((currentServerIndex + 1) % serverCount)
                                        },
                                        shape = RoundedCornerShape(14.dp),
                                        color = AccentEmerald.copy(alpha = 0.2f),
                                        border = BorderStroke(1.dp, AccentEmerald)
                                    ) {
                                        ServerLabel(currentServerIndex, serverCount)()
                                    }
                                }
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Dubs
                                if ((detail?.dubs?.size ?: 0) > 1) {
                                    // Remembered inside the conditional, so the menu's open state
                                    // is forgotten if the dub button disappears.
                                    val landscapeLangDropdownOpen = remember { mutableStateOf(false) }
                                    Box {
                                        IconButton(onClick = OpenLangDropdown(landscapeLangDropdownOpen)) {
                                            Text("Dub", color = Color.White)
                                        }
                                        // Each entry is labelled by the dub's name, tinted emerald
                                        // for the selected dub; choosing one switches the dub and
                                        // closes the menu in the same click.
                                        DropdownMenu(
                                            expanded = landscapeLangDropdownOpen.value,
                                            onDismissRequest = CloseLangDropdown(landscapeLangDropdownOpen),
                                            modifier = Modifier.background(BgCard),
                                            content = DubMenuContent(detail, onSwitchDub, selectedDub, landscapeLangDropdownOpen)
                                        )
                                    }
                                }
                                // Subtitle button
                                IconButton(onClick = onOpenTranslator) {
                                    landscapeAiDubbingIcon()
                                }
                                // Audio Sync
                                IconButton(onClick = onOpenAudioSync) {
                                    // The label shows the current offset in milliseconds, so the
                                    // button also acts as a readout.
                                    Text("Sync ${audioSyncOffsetMs}ms", color = Color.White)
                                }
                                // Rendering ratios
                                IconButton(onClick = onToggleResizeMode) {
                                    landscapeAspectRatioIcon()
                                }
                                // PiP
                                IconButton(onClick = onEnterPip) {
                                    landscapePipIcon()
                                }
                                // Lock
                                IconButton(onClick = onToggleLock) {
                                    landscapeLockIcon()
                                }
                            }
                        }
                    }

                    // While buffering, the indicator takes the place of the whole centre row, so
                    // play and pause and the skip buttons cannot be pressed.
                    if (isBuffering) {
                        Box(
                            modifier = Modifier.align(Alignment.Center),
                            contentAlignment = Alignment.Center
                        ) {
                            PlayerBufferingIndicator(loadingStatusText, Modifier, true)
                        }
                    } else {
                        // ── Center Playback Row ────────────────────────
                        Row(
                            modifier = Modifier.align(Alignment.Center),
                            horizontalArrangement = Arrangement.spacedBy(28.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Live streams with a previous-channel callback get channel stepping;
                            // otherwise the ten-second rewind is shown.
                            if (isLiveStream && onPrevChannel != null) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    IconButton(
                                        onClick = onPrevChannel,
                                        modifier = Modifier
                                            .background(Color.Black.copy(alpha = 0.6f), CircleShape)
                                            .size(52.dp)
                                    ) {
                                        landscapePrevChannelIcon()
                                    }
                                    Spacer(Modifier.height(3.dp))
                                    Text("Prev CH", color = TextSecondary, fontSize = 9.5.sp, fontWeight = FontWeight.Bold)
                                }
                            } else {
                                // Button for the ten-second rewind; the rewind itself is done by
                                // the caller.
                                IconButton(onClick = onRewind10, modifier = Modifier.background(Color.Black.copy(alpha = 0.5f), CircleShape).size(48.dp)) {
                                    landscapeRewindIcon()
                                }
                            }
                            IconButton(
                                onClick = onTogglePlayPause,
                                modifier = Modifier.background(AccentEmerald, CircleShape).size(62.dp)
                            ) {
                                // Label switches with the caller's isPlaying flag; the toggle
                                // itself is left to the caller.
                                PlayPauseIcon(isPlaying)()
                            }
                            // Mirrors the left side: channel-up for live streams with a callback,
                            // otherwise the forward skip and the optional next-episode button.
                            if (isLiveStream && onNextChannel != null) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    IconButton(
                                        onClick = onNextChannel,
                                        modifier = Modifier
                                            .background(Color.Black.copy(alpha = 0.6f), CircleShape)
                                            .size(52.dp)
                                    ) {
                                        Text(">", color = Color.White)
                                    }
                                    Spacer(Modifier.height(3.dp))
                                    Text("Next CH", color = TextSecondary, fontSize = 9.5.sp, fontWeight = FontWeight.Bold)
                                }
                            } else {
                                IconButton(onClick = onForward10, modifier = Modifier.background(Color.Black.copy(alpha = 0.5f), CircleShape).size(48.dp)) {
                                    Text("+10", color = Color.White)
                                }
                                // The next-episode button shows whenever a next episode exists,
                                // while the countdown chip appears only near the end.
                                if (hasNextEpisode) {
                                    IconButton(onClick = onPlayNextEpisode, modifier = Modifier.background(Color.Black.copy(alpha = 0.5f), CircleShape).size(48.dp)) {
                                        Text(">|", color = Color.White)
                                    }
                                }
                            }
                        }
                    }

                    // ── Bottom bar ───────────────────────
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.BottomCenter)
                            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
                            .padding(horizontal = 20.dp, vertical = 12.dp)
                    ) {
                        // Live streams have no known end, so the seek bar and time readout are
                        // replaced by a badge, the channel and the title.
                        if (isLiveStream) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Live badge
                                    Surface(
                                        shape = RoundedCornerShape(4.dp),
                                        color = Color(0xFFFF2A54)
                                    ) {
                                        Text(
                                            "LIVE",
                                            color = Color.White,
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Bold,
                                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                                        )
                                    }
                                    // Channel zero or below is treated as "no channel", and no
                                    // chip is shown.
                                    if (channelNumber > 0) {
                                        Spacer(Modifier.width(8.dp))
                                        Surface(
                                            shape = RoundedCornerShape(4.dp),
                                            color = AccentEmerald.copy(alpha = 0.2f),
                                            border = BorderStroke(1.dp, AccentEmerald)
                                        ) {
                                            Text(
                                                "CH $channelNumber",
                                                color = AccentEmerald,
                                                fontSize = 11.sp,
                                                fontWeight = FontWeight.Bold,
                                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                                            )
                                        }
                                    }
                                    Spacer(Modifier.width(10.dp))
                                    Text(currentVideoTitle, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                                }
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Static hint text for remote-control input.
                                    Text("TV Remote: CH +/- or 0-9", color = TextMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                                    IconButton(onClick = onExitFullscreen, modifier = Modifier.size(32.dp)) {
                                        Text("Exit", color = Color.White)
                                    }
                                }
                            }
                        } else {
                            // On-demand layout: a seek bar with a buffered track drawn behind it,
                            // then the time, buffer and speed row.
                            Column {
                                // ── Progress Bar with buffered track ───────────────────────
                                val bufferedFraction = if (totalDuration > 0) (bufferedPosition.toFloat() / totalDuration).coerceIn(0f, 1f) else 0f
                                // Buffered share of the item, clamped to 0..1 and zero when the
                                // duration is unknown. For example, 30,000 ms buffered of 120,000
                                // ms fills 25% of the track.
                                Box(
                                    modifier = Modifier.fillMaxWidth().height(24.dp),
                                    contentAlignment = Alignment.CenterStart
                                ) {
                                    // The grey track and the buffered fill are drawn under the
                                    // Slider, whose own inactive track is transparent so that the
                                    // fill shows through.
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = 8.dp)
                                            .height(4.dp)
                                            .clip(RoundedCornerShape(2.dp))
                                            .background(Color.White.copy(alpha = 0.2f)),
                                        contentAlignment = Alignment.CenterStart
                                    ) {
                                        // The fill is drawn only when something is buffered; a
                                        // zero fraction would give a zero-width box anyway.
                                        if (bufferedFraction > 0f) {
                                            Box(
                                                Modifier
                                                    .fillMaxHeight()
                                                    .fillMaxWidth(bufferedFraction)
                                                    .background(Color.White.copy(alpha = 0.5f), RoundedCornerShape(2.dp))
                                            )
                                        }
                                    }
                                    // Every drag step calls onSeekTo at once, so seeking follows
                                    // the thumb live instead of waiting for release. The
                                    // coerceAtLeast(1) keeps the value range non-empty when the
                                    // duration is still zero.
                                    Slider(
                                        value = currentPosition.toFloat(),
                                        onValueChange = FloatSeekAdapter(onSeekTo),
                                        modifier = Modifier.fillMaxWidth(),
                                        valueRange = 0f..totalDuration.coerceAtLeast(1L).toFloat(),
                                        colors = SliderDefaults.colors(
                                            thumbColor = AccentEmerald,
                                            activeTrackColor = AccentEmerald,
                                            inactiveTrackColor = Color.Transparent
                                        )
                                    )
                                }

                                // ── Duration Labels & Speed ───────────────────────
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Elapsed and total time, both from the parameters.
                                        Text("${formatDuration(currentPosition)} / ${formatDuration(totalDuration)}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                                        // The buffer readout appears only when there is both a
                                        // positive buffer ahead and a known duration.
                                        if (bufferedAheadMs > 0 && totalDuration > 0) {
                                            Spacer(Modifier.width(10.dp))
                                            Text("•  Buffer: ${formatBufferedAhead(bufferedAheadMs)}", color = AccentEmerald.copy(alpha = 0.85f), fontSize = 11.sp, fontWeight = FontWeight.Medium)
                                        }
                                    }
                                    // The speed chip and the exit button sit together at the right
                                    // end of the row.
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Speed
                                        Text("${playbackSpeed}x", color = AccentCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(4.dp)).clickable(onClick = CyclePlaybackSpeedAction(onCyclePlaybackSpeed)).padding(horizontal = 8.dp, vertical = 3.dp))
                                        // Exit button in the bottom bar, calling the same
                                        // onExitFullscreen callback as the top bar's Exit button.
                                        IconButton(onClick = onExitFullscreen, modifier = Modifier.size(32.dp)) {
                                            Text("Exit", color = Color.White)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
