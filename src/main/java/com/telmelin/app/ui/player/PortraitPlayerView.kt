/*
 * Renders a 16:9 portrait video player as one composable that stacks layers in a Box: a Media3
 * PlayerView surface, a plain Android View that takes raw touches, then overlays for scrubbing, 2x
 * speed, the next-episode countdown, buffering, the fading control panel and a blocking
 * verification notice. All playback state comes in as parameters and every user action leaves
 * through callbacks, except that the touch layer also calls seekTo and setPlaybackSpeed on the
 * ExoPlayer directly. Scrub gesture state lives in remembered state holders that the touch
 * listener writes and the overlays read, so each drag step redraws the seek bubble. Children
 * declared later in the Box paint above earlier ones, so the order of the blocks decides which
 * layer is on top.
 */
package com.telmelin.app.ui.player

import android.view.GestureDetector
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.textSecondary
import kotlin.math.abs

// Portrait video player box: the video surface, touch seeking, the fast-forward and
// next-episode overlays, the controls, and the human verification notice.
@Composable
fun PortraitVideoPlayerBox(
    exoPlayer: ExoPlayer?,
    currentVideoTitle: String,
    showControls: Boolean,
    isBuffering: Boolean,
    loadingStatusText: String,
    isPlaying: Boolean,
    currentPosition: Long,
    totalDuration: Long,
    bufferedPosition: Long,
    bufferedAheadMs: Long,
    isFastForwarding2x: Boolean,
    onFastForward2xChange: (Boolean) -> Unit,
    playbackSpeed: Float,
    hasNextEpisode: Boolean,
    onPlayNextEpisode: () -> Unit,
    onEnterFullscreen: () -> Unit,
    onBack: () -> Unit,
    onEnterPip: () -> Unit,
    onTogglePlayPause: () -> Unit,
    onRewind10: () -> Unit,
    onForward10: () -> Unit,
    onSeekTo: (Long) -> Unit,
    gestureDetector: GestureDetector,
    isLiveStream: Boolean,
    channelNumber: Int = 0,
    onNextChannel: (() -> Unit)? = null,
    onPrevChannel: (() -> Unit)? = null,
    onSwitchLiveServer: ((Int) -> Unit)? = null,
    currentServerIndex: Int = 0,
    serverCount: Int = 0,
    audioSyncOffsetMs: Long = 0L,
    onOpenAudioSync: () -> Unit = {},
    isHumanVerificationRequired: Boolean = false
) {
    // Touch-down coordinates, saved on ACTION_DOWN so each MOVE measures dx and dy from the start
    // of the gesture rather than from the previous event.
    val touchStartX = remember { mutableFloatStateOf(0f) }
    val touchStartY = remember { mutableFloatStateOf(0f) }
    // Becomes true once a drag is judged horizontal and then stays true for the rest of the
    // gesture, so a later vertical wobble does not cancel the scrub.
    val isHorizontalScrub = remember { mutableStateOf(false) }
    // Read by the seek bubble below and also required by the release handler, so a gesture that
    // never moved past the scrub threshold never seeks.
    val showSeekOverlay = remember { mutableStateOf(false) }
    // Player position at touch-down; every MOVE builds its target from this fixed base plus the
    // total drag, so targets do not accumulate drift across events.
    val scrubStartPos = remember { mutableLongStateOf(0L) }
    // seekTargetTime holds the clamped target that a release commits; seekDeltaText holds the
    // signed whole-second label shown in the bubble.
    val seekTargetTime = remember { mutableLongStateOf(0L) }
    val seekDeltaText = remember { mutableStateOf("") }

    // The touch listener is a long-lived Android callback; reading these holders at event time
    // gives it the latest player, fast-forward flag, speed and duration instead of the values
    // captured when the listener was set.
    val currentExoPlayer = rememberUpdatedState(exoPlayer)
    val currentIsFastForwarding = rememberUpdatedState(isFastForwarding2x)
    val currentPlaybackSpeed = rememberUpdatedState(playbackSpeed)
    val currentTotalDuration = rememberUpdatedState(totalDuration)

    // Fixed 16:9 box with a black background behind any letterboxing; every layer below fills or
    // aligns inside it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // Video surface only. The built-in controller is off because all controls are drawn in
        // Compose, and the update block rebinds the player when a different ExoPlayer instance, or
        // null, is passed in.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    useController = false
                    // FIT scales the video to fit inside the 16:9 box, leaving bars where the
                    // aspect ratios differ, instead of cropping it.
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    this.player = exoPlayer
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { it.player = exoPlayer }
        )
        // An empty View stacked over the PlayerView that receives touches on the video area; its
        // listener returns true for every event, which keeps MOVE and UP coming after DOWN.
        AndroidView(
            factory = { ctx -> View(ctx) },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                view.setOnTouchListener { _, event ->
                    if (currentIsFastForwarding.value) {
                        // While 2x fast-forward is on, the whole gesture is swallowed here: scrub
                        // state is cleared so no seek can fire, the gesture detector is not fed,
                        // and the scrub logic below never runs.
                        isHorizontalScrub.value = false
                        showSeekOverlay.value = false
                        // Cancel is handled like a lift, so fast-forward always ends and the
                        // normal speed from currentPlaybackSpeed is restored when the gesture
                        // stops for any reason.
                        if (event.action == android.view.MotionEvent.ACTION_UP ||
                            event.action == android.view.MotionEvent.ACTION_CANCEL) {
                            onFastForward2xChange(false)
                            currentExoPlayer.value?.setPlaybackSpeed(currentPlaybackSpeed.value)
                        }
                        return@setOnTouchListener true
                    }

                    // Every other event reaches the caller's gesture detector first; what the
                    // detector recognises runs alongside the scrub handling below, not instead of
                    // it.
                    gestureDetector.onTouchEvent(event)
                    // The full-drag distance for the 90-second scale is the display width in
                    // pixels.
                    val screenWidth = view.context.resources.displayMetrics.widthPixels.toFloat()
                    when (event.action) {
                        android.view.MotionEvent.ACTION_DOWN -> {
                            // Each DOWN resets the lock, so every gesture decides afresh whether
                            // it is a scrub.
                            touchStartX.floatValue = event.x
                            touchStartY.floatValue = event.y
                            isHorizontalScrub.value = false
                            // With no player attached, the scrub base is 0.
                            scrubStartPos.longValue = currentExoPlayer.value?.currentPosition ?: 0L
                        }

                        android.view.MotionEvent.ACTION_MOVE -> {
                            val dx = event.x - touchStartX.floatValue
                            val dy = touchStartY.floatValue - event.y

                            // Locking needs more than 40 px sideways and sideways motion above 1.3
                            // times the vertical: dx 50 with dy 30 gives 50 > 39 and locks, dx 50
                            // with dy 40 gives 50 < 52 and does not. Only absolute values are
                            // compared, so the sign of dy does not matter.
                            if (!isHorizontalScrub.value && abs(dx) > 40f && abs(dx) > abs(dy) * 1.3f) {
                                isHorizontalScrub.value = true
                            }

                            // A drag across the full screen width moves the position by 90 seconds.
                            if (isHorizontalScrub.value && screenWidth > 0) {
                                // Prefers the duration passed in; if that is 0 or less it falls
                                // back to the player's own duration, and a result of 0 or less
                                // removes the upper clamp by using Long.MAX_VALUE.
                                val totalDur = if (currentTotalDuration.value > 0L) currentTotalDuration.value else currentExoPlayer.value?.duration ?: 0L
                                // Example: on a 1080 px wide display, dragging 270 px right gives
                                // 270 / 1080 * 90000 = 22500 ms; from a start of 60000 ms the
                                // target becomes 82500 ms.
                                val offsetMs = (dx / screenWidth * 90000f).toLong()
                                // The lower bound 0 stops a leftward drag near the start from
                                // producing a negative position.
                                seekTargetTime.longValue = (scrubStartPos.longValue + offsetMs).coerceIn(0L, if (totalDur > 0) totalDur else Long.MAX_VALUE)
                                // Integer division truncates toward zero, so 22500 ms shows "+22s"
                                // and -1500 ms shows "-1s"; an offset of -500 ms shows "0s" with
                                // no plus sign.
                                val offsetSec = offsetMs / 1000
                                seekDeltaText.value = if (offsetMs >= 0) "+${offsetSec}s" else "${offsetSec}s"
                                showSeekOverlay.value = true
                            }
                        }

                        android.view.MotionEvent.ACTION_UP,
                        android.view.MotionEvent.ACTION_CANCEL -> {
                            // On release, a locked scrub commits: it seeks the player directly and
                            // also reports the same target through onSeekTo, then hides the bubble
                            // and clears the lock.
                            if (isHorizontalScrub.value && showSeekOverlay.value) {
                                currentExoPlayer.value?.seekTo(seekTargetTime.longValue)
                                onSeekTo(seekTargetTime.longValue)
                                showSeekOverlay.value = false
                                isHorizontalScrub.value = false
                            }
                            // Runs on every release, scrub or not, so fast-forward is always
                            // cleared and the speed reset to currentPlaybackSpeed when the gesture
                            // ends.
                            onFastForward2xChange(false)
                            currentExoPlayer.value?.setPlaybackSpeed(currentPlaybackSpeed.value)
                        }
                    }
                    // Consuming every event keeps this View receiving the rest of the gesture.
                    true
                }
            }
        )

        // Seek bubble centered over the video while scrubbing, showing the signed offset and the
        // clamped target.
        if (showSeekOverlay.value) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.85f), androidx.compose.foundation.shape.RoundedCornerShape(16.dp))
                    .border(1.dp, accentEmerald, androidx.compose.foundation.shape.RoundedCornerShape(16.dp))
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = seekDeltaText.value,
                        color = accentEmerald,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // The right-hand figure comes from totalDuration as passed, which can differ
                    // from the clamp limit when the ExoPlayer fallback supplied the duration.
                    Text(
                        text = formatDuration(seekTargetTime.longValue) + " / " + formatDuration(totalDuration),
                        color = Color.White,
                        fontSize = 12.sp
                    )
                }
            }
        }

        // Pill at the top while the caller reports 2x fast-forward; it only displays state and
        // takes no input.
        if (isFastForwarding2x) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 16.dp)
                    .background(Color.Black.copy(alpha = 0.85f), androidx.compose.foundation.shape.RoundedCornerShape(20.dp))
                    .border(1.dp, accentEmerald, androidx.compose.foundation.shape.RoundedCornerShape(20.dp))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.FastForward,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = accentEmerald
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "2X Speed >>",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // The countdown pill appears only when a next episode exists, the video is longer than 45
        // s and between 1 s and 35 s remain. Example: total 1200000 ms and position 1180500 ms
        // leave 19500 ms, which is inside the range, so it reads "Next Ep in 19s"; tapping it
        // plays the next episode at once.
        if (hasNextEpisode && totalDuration > 45000L && (totalDuration - currentPosition) in 1000L..35000L) {
            // Whole seconds remaining, truncated toward zero.
            val remaining = ((totalDuration - currentPosition) / 1000L).coerceAtLeast(1L)
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(bottom = 32.dp, end = 10.dp)
                    .background(Color.Black.copy(alpha = 0.85f), androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
                    .border(1.dp, accentEmerald, androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
                    .clickable { onPlayNextEpisode() }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(
                            text = "Next Ep in ${remaining}s",
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Play Now",
                            color = accentEmerald,
                            fontSize = 9.sp
                        )
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = accentEmerald
                    )
                }
            }
        }

        // Full-size dimmed buffering layer shown only while the controls are hidden; with controls
        // shown, the indicator is drawn inside the control panel instead, so the two never appear
        // together.
        if (isBuffering && !showControls) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f)),
                contentAlignment = Alignment.Center
            ) {
                PlayerBufferingIndicator(
                    statusText = loadingStatusText,
                    compact = false
                )
            }
        }

        // The control panel fades in and out with showControls; once fully hidden its content
        // leaves the composition, so its buttons cannot be tapped.
        AnimatedVisibility(
            visible = showControls,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Dims the video behind the panel; the top bar, transport row and bottom bar are each
            // aligned inside this box.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.TopStart
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Weight 1 gives this row the leftover width, so a long title ellipsizes
                    // instead of pushing the right-hand icons off screen.
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                        IconButton(onClick = onBack, modifier = Modifier.size(30.dp)) {
                            CustomBackIcon(modifier = Modifier.size(14.dp), color = Color.White)
                        }
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = currentVideoTitle,
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // Server chip for live streams with more than one server; tapping requests
                        // the next index and wraps around: with 3 servers, index 2 (shown "Server
                        // 3/3") requests (2 + 1) % 3 = 0. The count check also keeps the modulo
                        // away from zero.
                        if (isLiveStream && serverCount > 1) {
                            Spacer(modifier = Modifier.width(6.dp))
                            Surface(
                                modifier = Modifier.clickable { onSwitchLiveServer?.invoke((currentServerIndex + 1) % serverCount) },
                                shape = RoundedCornerShape(10.dp),
                                color = accentEmerald.copy(alpha = 0.2f),
                                border = androidx.compose.foundation.BorderStroke(0.8.dp, accentEmerald)
                            ) {
                                Row(modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Spacer(modifier = Modifier.width(3.dp))
                                    Text(
                                        text = "Server ${currentServerIndex + 1}/$serverCount",
                                        color = accentEmerald,
                                        fontSize = 9.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }

                    // Right-hand actions: audio sync and picture-in-picture.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(
                            onClick = onOpenAudioSync,
                            modifier = Modifier.size(30.dp)
                        ) {
                            // The accent tint marks that a non-zero audio offset is in effect; an
                            // offset of zero keeps the icon white.
                            Icon(
                                imageVector = Icons.Default.Sync,
                                contentDescription = "Audio Sync",
                                tint = if (audioSyncOffsetMs != 0L) accentEmerald else Color.White,
                                modifier = Modifier.size(14.dp)
                            )
                        }
                        // The picture-in-picture button uses the app's "load" drawable as its
                        // icon.
                        IconButton(onClick = onEnterPip, modifier = Modifier.size(30.dp)) {
                            Icon(
                                painter = androidx.compose.ui.res.painterResource(id = com.telmelin.app.R.drawable.load),
                                contentDescription = "PiP Mode",
                                tint = Color.White,
                                modifier = Modifier.size(14.dp)
                            )
                        }
                    }
                }

                // While buffering, the indicator replaces the transport buttons in the center of
                // the panel.
                if (isBuffering) {
                    Box(
                        modifier = Modifier.align(Alignment.Center),
                        contentAlignment = Alignment.Center
                    ) {
                        PlayerBufferingIndicator(
                            statusText = loadingStatusText,
                            compact = false
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier.align(Alignment.Center),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(22.dp)
                    ) {
                        // Live streams that have a previous-channel callback get a labelled
                        // channel button; everything else, including live streams without the
                        // callback, gets the 10-second rewind button.
                        if (isLiveStream && onPrevChannel != null) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                IconButton(
                                    onClick = onPrevChannel,
                                    modifier = Modifier.background(Color.Black.copy(alpha = 0.6f), CircleShape).size(42.dp),
                                    enabled = true
                                ) {
                                    Icon(
                                        imageVector = androidx.compose.material.icons.Icons.Default.SkipPrevious,
                                        contentDescription = "Previous Channel",
                                        tint = Color.White,
                                        modifier = Modifier.size(28.dp)
                                    )
                                }
                                Spacer(modifier = Modifier.height(2.dp))
                                Text(text = "Prev", color = textSecondary, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                            }
                        } else {
                            IconButton(
                                onClick = onRewind10,
                                modifier = Modifier.background(Color.Black.copy(alpha = 0.5f), CircleShape).size(36.dp)
                            ) {
                                CustomReplay10Icon(modifier = Modifier.size(22.dp), color = Color.White)
                            }
                        }

                        // Central play/pause: the icon follows isPlaying, and the actual toggle is
                        // left to the caller.
                        IconButton(
                            onClick = onTogglePlayPause,
                            modifier = Modifier.background(accentEmerald, CircleShape).size(48.dp)
                        ) {
                            Icon(
                                imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                contentDescription = "Play / Pause",
                                tint = Color.Black,
                                modifier = Modifier.size(30.dp)
                            )
                        }

                        // Same rule on the right: a next-channel button for live streams with the
                        // callback, otherwise 10-second forward plus the optional next-episode
                        // button.
                        if (isLiveStream && onNextChannel != null) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                IconButton(
                                    onClick = onNextChannel,
                                    modifier = Modifier.background(Color.Black.copy(alpha = 0.6f), CircleShape).size(42.dp),
                                    enabled = true
                                ) {
                                    Icon(
                                        imageVector = androidx.compose.material.icons.Icons.Default.SkipNext,
                                        contentDescription = "Next Channel",
                                        tint = Color.White,
                                        modifier = Modifier.size(28.dp)
                                    )
                                }
                                Spacer(modifier = Modifier.height(2.dp))
                                Text(text = "Next", color = textSecondary, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                            }
                        } else {
                            IconButton(
                                onClick = onForward10,
                                modifier = Modifier.background(Color.Black.copy(alpha = 0.5f), CircleShape).size(36.dp)
                            ) {
                                CustomForward10Icon(modifier = Modifier.size(22.dp), color = Color.White)
                            }

                            // The skip button shows whenever a next episode exists, independent of
                            // the time window that governs the countdown pill.
                            if (hasNextEpisode) {
                                IconButton(
                                    onClick = onPlayNextEpisode,
                                    modifier = Modifier.background(Color.Black.copy(alpha = 0.5f), CircleShape).size(36.dp)
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.SkipNext,
                                        contentDescription = "Next Episode",
                                        tint = Color.White,
                                        modifier = Modifier.size(24.dp)
                                    )
                                }
                            }
                        }
                    }
                }

                // Bottom bar: live streams get a badge, a buffer readout and a fullscreen button;
                // everything else gets the seek bar and time readout.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    if (isLiveStream) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // Static LIVE badge with a dot; it carries no position or duration
                            // because live playback shows no seek bar.
                            Row(
                                modifier = Modifier
                                    .background(Color.Red.copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(modifier = Modifier.size(6.dp).background(Color.Red, CircleShape))
                                Spacer(modifier = Modifier.width(5.dp))
                                Text("LIVE STREAM", color = Color.Red, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }

                            // The buffer readout shows only while the caller reports data buffered
                            // ahead.
                            if (bufferedAheadMs > 0L) {
                                Text(
                                    "Buffer: ${formatBufferedAhead(bufferedAheadMs)}",
                                    color = Color.White.copy(alpha = 0.75f),
                                    fontSize = 10.sp
                                )
                            }

                            IconButton(onClick = onEnterFullscreen, modifier = Modifier.size(28.dp)) {
                                CustomFullscreenIcon(
                                    modifier = Modifier.size(14.dp),
                                    color = Color.White,
                                    isFullscreen = false
                                )
                            }
                        }
                    } else {
                        // Seek bar for on-demand playback, with the buffered range drawn behind
                        // the slider.
                        Column(
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Share of the video already buffered, clamped to 0..1: 300000 ms
                            // buffered of 1200000 ms fills 0.25 of the track, and a duration of 0
                            // gives 0.
                            val bufferFraction = if (totalDuration > 0L) (bufferedPosition.toFloat() / totalDuration.toFloat()).coerceIn(0f, 1f) else 0f
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(20.dp),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                // Track drawn beneath the slider; the slider's inactive track is
                                // transparent, so this faint bar and the buffered fill show
                                // through behind it.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 6.dp)
                                        .height(3.5.dp)
                                        .clip(RoundedCornerShape(2.dp))
                                        .background(Color.White.copy(alpha = 0.2f)),
                                    contentAlignment = Alignment.CenterStart
                                ) {
                                    if (bufferFraction > 0f) {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxHeight()
                                                .fillMaxWidth(bufferFraction)
                                                .background(Color.White.copy(alpha = 0.5f), RoundedCornerShape(2.dp))
                                        )
                                    }
                                }
                                // The thumb follows currentPosition from the caller, and every
                                // drag step reports its value through onSeekTo; flooring the range
                                // end at 1 keeps the range non-empty when the duration is 0.
                                Slider(
                                    value = currentPosition.toFloat(),
                                    onValueChange = { onSeekTo(it.toLong()) },
                                    modifier = Modifier.fillMaxWidth(),
                                    valueRange = 0f..(totalDuration.coerceAtLeast(1L).toFloat()),
                                    colors = SliderDefaults.colors(
                                        thumbColor = accentEmerald,
                                        activeTrackColor = accentEmerald,
                                        inactiveTrackColor = Color.Transparent
                                    )
                                )
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Position and total duration as text, followed by the buffer
                                    // readout when data is buffered ahead.
                                    Text(
                                        text = formatDuration(currentPosition) + " / " + formatDuration(totalDuration),
                                        color = Color.White,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    if (bufferedAheadMs > 0L) {
                                        Spacer(modifier = Modifier.width(6.dp))
                                        Text(
                                            text = "•  Buf: ${formatBufferedAhead(bufferedAheadMs)}",
                                            color = accentEmerald.copy(alpha = 0.85f),
                                            fontSize = 9.5.sp,
                                            fontWeight = FontWeight.Medium
                                        )
                                    }
                                }

                                // Fullscreen button; isFullscreen is false because this is the
                                // portrait layout.
                                IconButton(onClick = onEnterFullscreen, modifier = Modifier.size(24.dp)) {
                                    CustomFullscreenIcon(
                                        modifier = Modifier.size(12.dp),
                                        color = Color.White,
                                        isFullscreen = false
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // The verification notice is declared last, so it paints over the video, every overlay and
        // the control panel.
        if (isHumanVerificationRequired) {
            // The clickable with an empty handler takes taps on the notice so they do nothing and
            // do not reach the controls beneath it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xF20A0406))
                    .border(2.dp, Color(0xFFFF1E3C))
                    .clickable(enabled = true, onClick = {}),
                contentAlignment = Alignment.Center
            ) {
                // Back stays available on the notice, wired to the same onBack as the top bar.
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .size(32.dp)
                        .background(Color.White.copy(alpha = 0.14f), CircleShape)
                ) {
                    CustomBackIcon(modifier = Modifier.size(14.dp), color = Color.White)
                }
                // Centered column holding the icon badge, heading and message.
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .background(Color(0xFFFF1E3C).copy(alpha = 0.22f), CircleShape)
                            .border(2.dp, Color(0xFFFF1E3C), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.VerifiedUser,
                            contentDescription = "Human Verification",
                            modifier = Modifier.size(24.dp),
                            tint = Color(0xFFFF334F)
                        )
                    }
                    Spacer(modifier = Modifier.height(7.dp))
                    Text(
                        text = "HUMAN VERIFICATION REQUIRED",
                        color = Color(0xFFFF2B4A),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.5.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                    Text(
                        text = "Video is paused! Complete the human verification in the ad below to continue watching.",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = 17.sp
                    )
                    Spacer(modifier = Modifier.height(10.dp))

                    Surface(
                        shape = RoundedCornerShape(22.dp),
                        color = Color(0xFFFF1E3C),
                        border = androidx.compose.foundation.BorderStroke(1.5.dp, Color(0xFFFF99A8)),
                        shadowElevation = 6.dp
                    ) {
                    }
                }
            }
        }
    }
}
