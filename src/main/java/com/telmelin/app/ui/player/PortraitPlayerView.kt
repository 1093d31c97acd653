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
 *
 * The second half of the file is PortraitMediaDetails, the scrollable details panel shown under
 * the player in portrait mode, choosing one of three layouts from the flags: a sports live-event
 * list, a movie or series details page, or a live TV channel browser. The caller owns all playback state, including the current server,
 * season, episode, dub, stream URL and sync offset. The panel only reads that state and reports
 * each choice through its callbacks. It keeps only local UI state of its own: scroll positions and
 * whether each dropdown is open. A human-verification flag from the embedded web view drives an
 * automatic scroll to the bottom.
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
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.LiveSportItem
import com.telmelin.app.data.model.LiveTvChannel
import com.telmelin.app.data.model.StreamLinkItem
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.model.SubjectSummary
import com.telmelin.app.ui.components.SandboxedAdWebView
import com.telmelin.app.ui.theme.accentCyan
import com.telmelin.app.ui.theme.accentGold
import com.telmelin.app.ui.theme.bgCard
import com.telmelin.app.ui.theme.bgDark
import com.telmelin.app.ui.theme.textMuted
import com.telmelin.app.ui.theme.textPrimary
import com.telmelin.app.util.SponsorAdManager
import com.telmelin.app.util.SubtitleTtsManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
            factory = EmptyViewFactory,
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
                                modifier = Modifier.clickable(onClick = NextServerAction(currentServerIndex, serverCount, onSwitchLiveServer)),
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
                                    onValueChange = SeekToAction(onSeekTo),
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
                        PortraitVerificationBanner.invoke()
                    }
                }
            }
        }
    }
}

/**
 * Pure UI: nothing here changes the caller's state directly, and every switch goes back through a
 * callback so the caller decides what actually plays. Many parameters have defaults, so live TV
 * callers can omit the sports and offline arguments and VOD callers can omit the live ones.
 */
@Composable
fun PortraitMediaDetails(
    context: Context,
    detail: SubjectDetail?,
    currentVideoTitle: String,
    isLiveStream: Boolean,
    isOffline: Boolean = false,
    isLiveEvent: Boolean = false,
    liveEvents: List<LiveSportItem> = emptyList(),
    onSwitchLiveEvent: (LiveSportItem) -> Unit = NoOpSwitchLiveEvent,
    currentChannel: LiveTvChannel?,
    activeServers: List<StreamLinkItem>,
    currentServerIndex: Int,
    onSwitchLiveServer: (Int) -> Unit,
    relatedChannels: List<LiveTvChannel>,
    onSwitchLiveChannel: (LiveTvChannel) -> Unit,
    currentSeasonNum: Int,
    currentEpisodeNum: Int,
    selectedDub: DubInfo?,
    resources: List<StreamResource>,
    currentStreamUrl: String = "",
    recommendations: List<SubjectSummary>,
    onSwitchDub: (DubInfo) -> Unit,
    onSwitchEpisode: (Int, Int) -> Unit,
    onSwitchQuality: (StreamResource) -> Unit,
    onOpenDownloadSheet: () -> Unit,
    onRecommendationClick: (SubjectSummary) -> Unit,
    audioSyncOffsetMs: Long = 0L,
    onOpenAudioSync: () -> Unit = NoOpOpenAudioSync,
    onOpenTranslator: () -> Unit = NoOpOpenTranslator,
    isHumanVerificationRequired: Boolean = false,
    onHumanVerificationChanged: (Boolean) -> Unit = NoOpHumanVerificationChanged,
    modifier: Modifier = Modifier,
) {
    // The scroll state is hoisted here rather than left inside verticalScroll so the verification
    // effect below can read maxValue and drive the column to its bottom.
    val scrollState = rememberScrollState()

    // Bring the verification web view into sight once it asks for a human check
    LaunchedEffect(isHumanVerificationRequired) {
        // Keyed on the flag, so the effect restarts on every change. Only the false-to-true change
        // scrolls, and turning the flag off again leaves the position where it is.
        if (isHumanVerificationRequired) {
            // Gives the content a short moment to lay out before maxValue is read, so the scroll
            // target is taken from a later frame than the one that flipped the flag.
            delay(150)
            try {
                scrollState.animateScrollTo(scrollState.maxValue)
            } catch (e: Throwable) {
                // Scrolling is best effort only
            }
        }
    }

    // Padding is applied after verticalScroll, so it sits inside the scrolled content and moves
    // with it instead of staying fixed around the viewport.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(scrollState)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // The loaded detail's title wins over the title passed in, and live streams that have no
        // detail always show the passed title. Either way it is cut to one line.
        Text(
            text = detail?.title ?: currentVideoTitle,
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.height(4.dp))

        // Branch order decides the layout. Offline playback always takes the details layout, even
        // when a live flag is set. A live event that is not offline takes this sports layout
        // whatever isLiveStream says. Only an online, non-event live stream reaches the channel
        // browser at the end. For example, isLiveEvent=false with isLiveStream=true and
        // isOffline=false lands in live TV.
        if (isLiveEvent && !isOffline) {
            // ============================================================================
            // ⚽ CRICKET & SPORTS WORLD MOBILE EVENT EDITION
            // ============================================================================
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Left cluster holds the badge and the category caption. The outer SpaceBetween
                // row pushes the share button to the far edge.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .background(Color(0xFFEF4444).copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                            .border(1.dp, Color(0xFFEF4444).copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text("LIVE EVENT", color = Color(0xFFEF4444), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(text = "🏏 Cricket & World Sports", color = textMuted, fontSize = 11.sp)
                }
                // Shares plain text through the system chooser, naming only the current title. No
                // match-specific path is added for live events.
                IconButton(
                    onClick = {
                        val sendIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, "Watch $currentVideoTitle live on Lumora Sports: https://lumora.example")
                        }
                        context.startActivity(Intent.createChooser(sendIntent, "Share with"))
                    },
                    modifier = Modifier
                        .size(32.dp)
                        .background(bgCard, CircleShape)
                ) {
                    PortraitLiveEventShareIcon.invoke()
                }
            }

            // The whole server block is skipped when there are no servers, so no empty header or
            // row appears.
            if (activeServers.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "Streaming Servers", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(text = "${activeServers.size} Servers Available", color = textMuted, fontSize = 11.sp)
                }
                Spacer(Modifier.height(6.dp))
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Servers are addressed by list position. The callback gets the zero-based
                    // index and the label adds one, so index 0 reads "Server 1". Highlighting
                    // compares the same index with currentServerIndex.
                    items(activeServers.size) { index ->
                        Surface(
                            onClick = { onSwitchLiveServer(index) },
                            shape = RoundedCornerShape(6.dp),
                            color = if (index == currentServerIndex) accentEmerald.copy(alpha = 0.25f) else bgCard,
                        ) {
                            Text("Server ${index + 1}", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // Drops the match already playing by comparing its title case-insensitively with
            // currentVideoTitle. The result is cached until either the list or the title changes.
            // Every event whose title equals the playing one is hidden, not only the first.
            val otherEvents = remember(liveEvents, currentVideoTitle) {
                liveEvents.filter { !it.matchTitle.equals(currentVideoTitle, ignoreCase = true) }
            }
            // When the only event is the one playing, the filtered list is empty and the whole
            // "Live & Upcoming" section, header included, is left out.
            if (otherEvents.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = "🏏 Live & Upcoming Matches", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(text = "(${otherEvents.size})", color = textMuted, fontSize = 12.sp)
                    }
                    Text(text = "Sports", color = Color(0xFF00E5FF), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(10.dp))

                // Rendered with forEach inside the outer scrolling Column, not as a lazy list.
                // Every event card is composed at once, which keeps it compatible with the parent
                // verticalScroll.
                otherEvents.forEach { sportItem ->
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onSwitchLiveEvent(sportItem) },
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF1E293B),
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The thumbnail and its gap are both left out for a blank cover URL,
                            // so the text column starts at the card's left padding instead of
                            // leaving a hole.
                            if (sportItem.coverUrl.isNotBlank()) {
                                // The image request is built on every recomposition of this card,
                                // with crossfade so the cover fades in once it loads.
                                val requestContext = LocalContext.current
                                val imageRequest = ImageRequest.Builder(requestContext)
                                    .data(sportItem.coverUrl)
                                    .crossfade(true)
                                    .build()
                                AsyncImage(
                                    model = imageRequest,
                                    contentDescription = sportItem.matchTitle,
                                    modifier = Modifier
                                        .size(62.dp, 42.dp)
                                        .clip(RoundedCornerShape(6.dp)),
                                    contentScale = ContentScale.Crop
                                )
                                Spacer(Modifier.width(10.dp))
                            }

                            // weight(1f) lets the text column take all width left after the
                            // optional thumbnail and the fixed play icon, so long titles ellipsize
                            // rather than push the icon out.
                            Column(modifier = Modifier.weight(1f)) {
                                // An event counts as live if its matchTime is exactly "LIVE NOW"
                                // (case-sensitive) or its title contains "Live" in any case. A
                                // title such as "Live: A vs B" is treated as live whatever its
                                // time field says.
                                val isLive = sportItem.matchTime == "LIVE NOW" || sportItem.title.contains("Live", ignoreCase = true)
                                val badgeColor = if (isLive) Color(0xFFEF4444) else Color(0xFF38BDF8)

                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(4.dp))
                                            .background(badgeColor.copy(alpha = 0.2f))
                                            .padding(horizontal = 5.dp, vertical = 2.dp)
                                    ) {
                                        // Live events always show "LIVE". Otherwise the raw
                                        // matchTime is shown, with "UPCOMING" used only when that
                                        // field is blank.
                                        Text(
                                            text = if (isLive) "LIVE" else sportItem.matchTime.ifBlank { "UPCOMING" },
                                            color = badgeColor,
                                            fontSize = 9.5.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    Spacer(Modifier.width(6.dp))
                                    // League name falls back to "Sports" when blank, so the badge
                                    // row never ends in an empty gap.
                                    Text(
                                        text = sportItem.league.ifBlank { "Sports" },
                                        color = textMuted,
                                        fontSize = 10.5.sp,
                                        maxLines = 1,
                                    )
                                }
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    text = sportItem.matchTitle,
                                    color = Color.White,
                                    fontSize = 13.5.sp,
                                    fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                                Spacer(Modifier.height(2.dp))
                                // The count comes from the event's own stream links, not from
                                // activeServers, which describe only the event currently playing.
                                val serverCount = sportItem.streamLinks.size
                                val serverText = if (serverCount > 1) "$serverCount Servers Available" else "1 Server Available"
                                Text(
                                    text = serverText,
                                    color = Color(if (serverCount > 1) 0xFF10B981 else 0xFF64748B),
                                    fontSize = 11.sp,
                                )
                            }

                            Icon(
                                imageVector = Icons.Default.PlayArrow,
                                contentDescription = "Play",
                                tint = Color(0xFF00E5FF),
                                modifier = Modifier.size(24.dp),
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        } else if (!isLiveStream || isOffline) {
            // ============================================================================
            // 🎞️ SERIES / MOVIE PORTRAIT DETAILS
            // ============================================================================
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rating, year, country and duration each fall back to fixed text when detail is
                // null or the field is missing, so the row keeps its shape while details are still
                // loading.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = accentGold
                    )
                    Spacer(Modifier.width(3.dp))
                    Text(
                        text = detail?.imdbRatingValue ?: "8.4",
                        color = textPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Takes the text before the first dash as the year, e.g. "2021-05-03" gives
                // "2021". A date with no dash is shown whole.
                Text(
                    text = detail?.releaseDate?.split("-")?.firstOrNull() ?: "2026",
                    color = textSecondary,
                    fontSize = 12.sp
                )
                Text(
                    text = detail?.countryName ?: "HD",
                    color = textMuted,
                    fontSize = 12.sp
                )
                Text(
                    text = detail?.duration ?: "-- min",
                    color = textMuted,
                    fontSize = 12.sp
                )

                // Offline playback swaps both the badge background and its text colour to the
                // emerald accent. Online content uses cyan.
                Box(
                    modifier = Modifier
                        .background(
                            if (isOffline) accentEmerald.copy(alpha = 0.15f) else accentCyan.copy(alpha = 0.15f),
                            RoundedCornerShape(4.dp)
                        )
                        .padding(horizontal = 5.dp, vertical = 2.dp)
                ) {
                    // OFFLINE takes precedence over the content type. Online, only subjectType 2
                    // reads as a series, and any other value, including a null detail, reads as a
                    // movie.
                    Text(
                        text = if (isOffline) "OFFLINE" else if (detail?.subjectType == 2) "TV Series" else "Movie",
                        color = if (isOffline) accentEmerald else accentCyan,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.height(8.dp))

            // ACTIONS ROW
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Downloading is hidden when already offline. The weighted buttons that remain
                // share the freed width among themselves.
                if (!isOffline) {
                    Button(
                        onClick = onOpenDownloadSheet,
                        modifier = Modifier.weight(1f).height(36.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = bgCard),
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f)),
                        contentPadding = PaddingValues(4.dp, 4.dp)
                    ) {
                        with(PortraitDownloadButtonContent) { invoke() }
                    }
                }

                // Its highlight reflects SubtitleTtsManager.isEnabled() as read at composition
                // time. Pressing it only calls onOpenTranslator and does not toggle anything here.
                Button(
                    onClick = onOpenTranslator,
                    modifier = Modifier.weight(1.05f).height(36.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (SubtitleTtsManager.isEnabled) accentEmerald.copy(alpha = 0.25f) else bgCard),
                    border = BorderStroke(1.dp, if (SubtitleTtsManager.isEnabled) accentEmerald else Color.White.copy(alpha = 0.1f)),
                    contentPadding = PaddingValues(4.dp, 4.dp)
                ) {
                    with(PortraitAiDubButtonContent) { invoke() }
                }

                // Any non-zero offset marks the button as active with an emerald border, so users
                // can see a sync adjustment is in force without opening the dialog.
                Button(
                    onClick = onOpenAudioSync,
                    modifier = Modifier.weight(1f).height(36.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = bgCard),
                    border = BorderStroke(1.dp, if (audioSyncOffsetMs != 0L) accentEmerald else Color.White.copy(alpha = 0.1f)),
                    contentPadding = PaddingValues(4.dp, 4.dp)
                ) {
                    // One tint is shared by the icon and the label so both change together when
                    // the offset leaves zero.
                    val syncTint = if (audioSyncOffsetMs != 0L) accentEmerald else Color.White
                    Icon(
                        imageVector = Icons.Default.GraphicEq,
                        contentDescription = "Audio Sync",
                        modifier = Modifier.size(14.dp),
                        tint = syncTint
                    )
                    Spacer(Modifier.width(3.dp))
                    // Positive offsets get an explicit plus and negative ones keep their own minus
                    // sign, e.g. 120 shows "+120ms", -80 shows "-80ms" and 0 falls back to the
                    // "Audio Sync" label.
                    Text(
                        text = if (audioSyncOffsetMs != 0L) "${if (audioSyncOffsetMs > 0L) "+" else ""}${audioSyncOffsetMs}ms" else "Audio Sync",
                        color = syncTint,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Builds the share text from the detail title and path when detail is loaded. With
                // no detail the path part is empty and the passed title is used instead.
                Button(
                    onClick = {
                        val sendIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            val detailPath = detail?.detailPath ?: ""
                            val shareTitle = detail?.title ?: currentVideoTitle
                            putExtra(Intent.EXTRA_TEXT, "Watch $shareTitle on Lumora: https://lumora.example/movie/$detailPath")
                        }
                        context.startActivity(Intent.createChooser(sendIntent, "Share with"))
                    },
                    modifier = Modifier.weight(0.9f).height(36.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = bgCard),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f)),
                    contentPadding = PaddingValues(4.dp, 4.dp)
                ) {
                    Text("Share")
                }
            }

            Spacer(Modifier.height(8.dp))
            // SYNOPSIS SUMMARY
            if (!detail?.description.isNullOrBlank()) {
                // Only the first line of the synopsis is shown and the rest is ellipsized. The
                // surrounding check skips both the text and its spacer when the description is
                // null or blank.
                Text(
                    text = detail?.description ?: "",
                    color = textSecondary,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(Modifier.height(8.dp))
            }

            // A null detail gives empty dub and season lists, which in turn hides those dropdowns
            // and the episode strip below.
            val audioDubs = detail?.dubs ?: emptyList()
            // Seasons with no episodes are dropped here, so they never appear in the season menu
            // and never become the fallback season for the episode strip.
            val seriesSeasons = detail?.seasons?.filter { it.episodes.isNotEmpty() } ?: emptyList()
            // One entry per quality label, lowest resolution first, unknown resolutions last
            val qualityChoices = remember(resources) {
                // Blank URLs are removed first. The rest is sorted by resolution with null or
                // non-positive values pushed to the end by Int.MAX_VALUE. Grouping then keeps the
                // first resource per label in that sorted order. For example 720, 360, null("1080P
                // HDR"), 720 gives 360p, 720p, 1080P, and the first 720 entry is the one kept.
                resources.filter { it.url.isNotBlank() }
                    .sortedWith(compareBy { it.resolution?.takeIf { res -> res > 0 } ?: Int.MAX_VALUE })
                    .groupBy { res ->
                        val resolution = res.resolution ?: 0
                        // A positive resolution becomes "<n>p". Otherwise everything from the
                        // first whitespace onward is stripped from displayResolution, so "1080P
                        // HDR" becomes "1080P". An empty result becomes "HD". Resources that share
                        // a label collapse into one choice.
                        if (resolution > 0) "${resolution}p" else res.displayResolution.replace(Regex("\\s+.*"), "").trim().ifBlank { "HD" }
                    }
                    .map { (label, list) -> label to list.first() }
            }
            // Cached until the choices or the playing URL change, so the dropdown label follows
            // external stream switches too.
            val activeQualityChoice = remember(qualityChoices, currentStreamUrl) {
                // Matching is by exact URL. When nothing matches, for example with the default
                // empty currentStreamUrl, the first and thus lowest-resolution choice is shown as
                // active.
                qualityChoices.firstOrNull { it.second.url == currentStreamUrl } ?: qualityChoices.firstOrNull()
            }

            // The header row and the selector row appear if at least one of dubs, seasons or
            // qualities exists. Each selector below then checks its own list.
            if (audioDubs.isNotEmpty() || seriesSeasons.isNotEmpty() || qualityChoices.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Resources", color = textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(5.dp))
                        Text("By Lumora", color = accentEmerald, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // The right-hand caption is tied only to quality choices, since that is the
                    // dropdown sitting at that end of the row.
                    if (qualityChoices.isNotEmpty()) {
                        Text("Streaming Server", color = textMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                Spacer(Modifier.height(5.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each selector takes a weighted share of the row, so when one is hidden the
                    // others widen to fill the space.
                    if (audioDubs.isNotEmpty()) {
                        // Open state lives inside the conditional block. If the dub list becomes
                        // empty and later returns, the menu starts closed again.
                        val langDropdownOpen = remember { mutableStateOf(false) }
                        Box(modifier = Modifier.weight(1f)) {
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(34.dp)
                                    .clickable { langDropdownOpen.value = true },
                                shape = RoundedCornerShape(8.dp),
                                color = bgCard,
                                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f))
                            ) {
                                Row(modifier = Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    // A null dub or null name shows "Audio". A blank but non-null
                                    // name falls back to the dub's language field.
                                    Text(
                                        text = selectedDub?.name?.let { name -> if (name.isBlank()) selectedDub.language else name } ?: "Audio",
                                        color = textPrimary,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                        modifier = Modifier.weight(1f),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    Icon(imageVector = Icons.Default.ArrowDropDown, contentDescription = null, modifier = Modifier.size(16.dp), tint = textMuted)
                                }
                            }
                            DropdownMenu(
                                expanded = langDropdownOpen.value,
                                onDismissRequest = { langDropdownOpen.value = false },
                                modifier = Modifier.background(bgCard)
                            ) {
                                audioDubs.forEach { audio ->
                                    val highlight = (!selectedDub?.subjectId.isNullOrBlank() && selectedDub?.subjectId == audio.subjectId) || selectedDub == audio
                                    DropdownMenuItem(
                                        text = { DubLanguageLabel(audio, highlight)() },
                                        onClick = DubSwitchAction(onSwitchDub, audio, langDropdownOpen)
                                    )
                                }
                            }
                        }
                    }

                    // Season menu entries come only from seasons with at least one episode,
                    // because of the filter on seriesSeasons above.
                    if (seriesSeasons.isNotEmpty()) {
                        val seasonDropdownOpen = remember { mutableStateOf(false) }
                        Box(modifier = Modifier.weight(0.95f)) {
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(34.dp)
                                    .clickable { seasonDropdownOpen.value = true },
                                shape = RoundedCornerShape(8.dp),
                                color = bgCard,
                                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f))
                            ) {
                                Row(modifier = Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    // Pads single-digit seasons to two digits, e.g. 3 shows "S03"
                                    // while 12 shows "S12".
                                    Text("S${if (currentSeasonNum < 10) "0$currentSeasonNum" else currentSeasonNum.toString()}", color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                                    Icon(imageVector = Icons.Default.ArrowDropDown, contentDescription = null, modifier = Modifier.size(16.dp), tint = textMuted)
                                }
                            }
                            DropdownMenu(
                                expanded = seasonDropdownOpen.value,
                                onDismissRequest = { seasonDropdownOpen.value = false },
                                modifier = Modifier.background(bgCard)
                            ) {
                                // Choosing a season requests its first listed episode, whichever
                                // episode was playing before. The caller then decides what
                                // actually loads.
                                seriesSeasons.forEach { season ->
                                    DropdownMenuItem(
                                        text = { SeasonLabel(season, currentSeasonNum)() },
                                        onClick = SeasonSwitchAction(season, onSwitchEpisode, seasonDropdownOpen)
                                    )
                                }
                            }
                        }
                    }

                    // Quality choices are built from the playable resources alone, independent of
                    // dubs and seasons.
                    if (qualityChoices.isNotEmpty()) {
                        val qualityDropdownOpen = remember { mutableStateOf(false) }
                        Box(modifier = Modifier.weight(0.88f)) {
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(34.dp)
                                    .clickable { qualityDropdownOpen.value = true },
                                shape = RoundedCornerShape(8.dp),
                                color = accentEmerald.copy(alpha = 0.14f),
                                border = BorderStroke(1.dp, accentEmerald.copy(alpha = 0.55f))
                            ) {
                                Row(modifier = Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    // The label shows the active choice's label. The "360p" text
                                    // appears only when no active choice exists, which cannot
                                    // happen while this branch is shown because qualityChoices is
                                    // non-empty.
                                    Text(activeQualityChoice?.first ?: "360p", color = accentEmerald, fontSize = 11.5.sp, fontWeight = FontWeight.Black, maxLines = 1)
                                    Icon(imageVector = Icons.Default.ArrowDropDown, contentDescription = "Quality", modifier = Modifier.size(17.dp), tint = accentEmerald)
                                }
                            }
                            DropdownMenu(
                                expanded = qualityDropdownOpen.value,
                                onDismissRequest = { qualityDropdownOpen.value = false },
                                modifier = Modifier.background(bgCard)
                            ) {
                                // Each entry passes its representative resource to the callback.
                                // Alternatives that collapsed into the same label are never
                                // offered.
                                qualityChoices.forEach { (label, resource) ->
                                    val isActive = activeQualityChoice?.second?.url == resource.url
                                    DropdownMenuItem(
                                        text = { QualityLabel(isActive, label)() },
                                        onClick = QualitySwitchAction(onSwitchQuality, resource, qualityDropdownOpen)
                                    )
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }

            // List of Episodes if active series
            val activeSeasonEpisodes = seriesSeasons.find { it.seasonNumber == currentSeasonNum }
                ?.episodes ?: seriesSeasons.firstOrNull()?.episodes ?: emptyList()

            // The strip shows the current season's episodes. When no season has currentSeasonNum
            // it uses the first non-empty season, and if there are no seasons the strip and its
            // header are skipped.
            if (activeSeasonEpisodes.isNotEmpty()) {
                // List state and coroutine scope are remembered inside this conditional block, so
                // they reset if the strip disappears and comes back.
                val episodeListState = rememberLazyListState()
                val episodeListScope = rememberCoroutineScope()
                // derivedStateOf means the header cue and the fade overlay recompose only when the
                // ability to scroll forward changes, not on every scroll pixel.
                val canShowMoreCue by remember {
                    derivedStateOf {
                        episodeListState.canScrollForward
                    }
                }
                // Counts the episodes after the last visible one. For example, with 12 episodes
                // and the last visible index at 5, that is 12 - 1 - 5 = 6, shown as "+6 More". It
                // never drops below zero. The remember is keyed on the list size so a different
                // episode count rebuilds the derivation.
                val hiddenEpisodeCount by remember(activeSeasonEpisodes.size) {
                    derivedStateOf {
                        val lastVisible = episodeListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                        (activeSeasonEpisodes.size - 1 - lastVisible).coerceAtLeast(0)
                    }
                }

                // Keep the current episode in view, with one episode before it
                LaunchedEffect(currentSeasonNum, currentEpisodeNum, activeSeasonEpisodes.size) {
                    // Finds the playing episode by its number, not its position, so gaps in the
                    // numbering still match. A missing episode leaves the scroll where it is.
                    val activeIndex = activeSeasonEpisodes.indexOfFirst { it.episodeNumber == currentEpisodeNum }
                    if (activeIndex >= 0) {
                        // Scrolls to the item just before the active one, e.g. active index 4 puts
                        // index 3 first, and an active first episode scrolls to index 0.
                        episodeListState.scrollToItem((activeIndex - 1).coerceAtLeast(0))
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Episodes (${activeSeasonEpisodes.size})", color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // The cue is shown only while there is more content to the right. The label
                    // falls back to "Scroll" when every item is at least partly visible but the
                    // row can still move.
                    if (canShowMoreCue) {
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(accentCyan.copy(alpha = 0.14f))
                                .border(0.8.dp, accentCyan.copy(alpha = 0.45f), RoundedCornerShape(10.dp))
                                .clickable {
                                    // Advances by moving the item after the last visible one to
                                    // the start, e.g. with indices 0–5 visible it animates to 6.
                                    // The target is capped at the last index.
                                    episodeListScope.launch {
                                        val lastVisible = episodeListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                                        episodeListState.animateScrollToItem((lastVisible + 1).coerceAtMost(activeSeasonEpisodes.lastIndex))
                                    }
                                }
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Reads hiddenEpisodeCount, which updates as the strip scrolls, so the
                            // number shrinks as the user moves along.
                            Text(
                                text = if (hiddenEpisodeCount > 0) "+$hiddenEpisodeCount More" else "Scroll",
                                color = accentCyan,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Icon(
                                imageVector = Icons.Default.ChevronRight,
                                contentDescription = "More episodes",
                                tint = accentCyan,
                                modifier = Modifier.size(13.dp),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(5.dp))
                Box(modifier = Modifier.fillMaxWidth()) {
                    // While the cue is shown, the end padding leaves room for the gradient overlay
                    // so the last episode chip can be scrolled fully clear of it.
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        state = episodeListState,
                        contentPadding = PaddingValues(
                            end = if (canShowMoreCue) 30.dp else 0.dp,
                        ),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Keys combine the season, position and episode number, so a repeated
                        // episode number cannot clash. Switching seasons changes every key, and
                        // the chips are rebuilt instead of reused.
                        itemsIndexed(
                            activeSeasonEpisodes,
                            key = EpisodeKey(currentSeasonNum)
                        ) { _, ep ->
                            Surface(
                                onClick = EpisodeSwitchAction(onSwitchEpisode, currentSeasonNum, ep),
                                shape = RoundedCornerShape(6.dp),
                                color = if (ep.episodeNumber == currentEpisodeNum) accentEmerald.copy(alpha = 0.25f) else bgCard
                            ) {
                                Text("E${ep.episodeNumber}", modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }

                    // The overlay fades the strip's right edge into the background and acts as a
                    // second "next" control, using the same scroll step as the header cue.
                    if (canShowMoreCue) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .size(34.dp)
                                .background(
                                    brush = Brush.horizontalGradient(
                                        listOf(
                                            Color.Transparent,
                                            bgDark.copy(alpha = 0.92f),
                                            bgDark,
                                        ),
                                    ),
                                )
                                .clickable {
                                    // Same step as the header cue: the item after the last visible
                                    // one scrolls to the start, capped at the final episode.
                                    episodeListScope.launch {
                                        val lastVisible = episodeListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                                        episodeListState.animateScrollToItem((lastVisible + 1).coerceAtMost(activeSeasonEpisodes.lastIndex))
                                    }
                                },
                            contentAlignment = Alignment.CenterEnd,
                        ) {
                            Icon(
                                imageVector = Icons.Default.ChevronRight,
                                contentDescription = "Scroll right for more episodes",
                                tint = accentEmerald,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }

            // AD Webview
            val showWebView = remember(
                SponsorAdManager.configVersion,
                SponsorAdManager.playerWebViewEnabled,
                SponsorAdManager.playerWebViewHideForVip,
                SponsorAdManager.playerWebViewUrls
            ) {
                // The decision is cached and recomputed only when one of the four SponsorAdManager
                // values used as keys changes between compositions.
                SponsorAdManager.shouldShowPlayerWebView()
            }
            // The web view sits at the bottom of this layout. Its verification callback is what
            // sets isHumanVerificationRequired, and the effect at the top then scrolls down to it.
            if (showWebView) {
                // The fixed height gives the web view a set place inside the vertically scrolling
                // column, where an unbounded height would not work.
                SandboxedAdWebView(
                    SponsorAdManager.playerWebViewUrls,
                    SponsorAdManager.playerWebViewRefreshSeconds,
                    Modifier
                        .fillMaxWidth()
                        .height(370.dp),
                    onVerificationChanged = onHumanVerificationChanged
                )
            }
        } else {
            // ============================================================================
            // 📺 LIVE TV CHANNEL BROWSING
            // ============================================================================
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The badge sits next to the channel's category, or a fixed caption when no
                // channel is set.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .background(accentEmerald.copy(alpha = 0.15f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text("LIVE TV", color = accentEmerald, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(currentChannel?.category ?: "BDIX", color = textMuted, fontSize = 11.sp)
                }
                // As in the sports layout, the shared text names only the current title.
                IconButton(
                    onClick = {
                        val sendIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, "Watch $currentVideoTitle on Lumora Live TV: https://lumora.example")
                        }
                        context.startActivity(Intent.createChooser(sendIntent, "Share with"))
                    },
                    modifier = Modifier
                        .size(32.dp)
                        .background(bgCard, CircleShape)
                ) {
                    PortraitLiveTvShareIcon.invoke()
                }
            }

            // Streaming Servers section with List Scroll Row
            if (activeServers.isNotEmpty()) {
                // Same server chips as the live-event layout: a zero-based index goes to the
                // callback and the label counts from one.
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "Streaming Servers", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(text = "${activeServers.size} Servers Available", color = textMuted, fontSize = 11.sp)
                }
                Spacer(Modifier.height(6.dp))

                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(activeServers.size) { index ->
                        Surface(
                            onClick = { onSwitchLiveServer(index) },
                            shape = RoundedCornerShape(6.dp),
                            color = if (index == currentServerIndex) accentEmerald.copy(alpha = 0.25f) else bgCard,
                        ) {
                            Text("Server ${index + 1}", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // The channel grid is skipped entirely when there are no related channels.
            if (relatedChannels.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("📺 Live Channels", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text("(${relatedChannels.size})", color = textMuted, fontSize = 12.sp)
                    }
                    // The right-hand caption repeats the current channel's category, falling back
                    // to a generic label when no channel is set.
                    Text(currentChannel?.category ?: "Live TV", color = Color(0xFFFF4B6E), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(10.dp))

                // 3-column channel grid
                relatedChannels.chunked(3).forEach { chunkRow ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Every cell uses weight(1f), so the three columns share the row width
                        // equally.
                        chunkRow.forEach { channelItem ->
                            Box(modifier = Modifier.weight(1f)) {
                                // A channel is highlighted when its name matches the current
                                // channel's case-insensitively. With no current channel nothing is
                                // highlighted unless a channel's name is null too.
                                LiveTvMiniCard(
                                    channelItem,
                                    currentChannel?.name.equals(channelItem.name, ignoreCase = true),
                                ) { onSwitchLiveChannel(channelItem) }
                            }
                        }
                        // Fill the row up to three cells
                        repeat(3 - chunkRow.size) {
                            // Padding with weighted spacers keeps a short last row at the same
                            // cell width as full rows. For example, 7 channels give rows of 3, 3
                            // and 1, and the last row gets two spacers.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}
