/*
 * The player screen PlayerActivity shows. It owns the ExoPlayer (custom renderers with the audio
 * sync processor, the media cache's data source, ClearKey DRM for live events with a licence
 * key, a loudness enhancer for volume boost) and every piece of playback state, and joins the
 * pieces of this package: AdaptivePlayerListener mirrors player events into that state and runs
 * the failover ladder, loadAdaptivePlayerData fills movies and series, live events come from the
 * intent's server and event lists, live TV channels from the playlist, and offline files play as
 * given. A change of the current URL or of the reload token (re)loads the stream. Portrait shows
 * the 16:9 box with the details panel under it, fullscreen and TV show the landscape view; every
 * action the views report is handled here, and the audio-sync dialog, the translator panel (fed
 * with the playing episode's captions) and the download sheet open over them. PlayerReleaseEffect
 * saves progress when it leaves.
 */
package com.telmelin.app.ui.player

import android.content.pm.ActivityInfo
import android.media.audiofx.LoudnessEnhancer
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.util.Consumer
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.AspectRatioFrameLayout
import com.telmelin.app.data.analytics.AppAnalyticsManager
import com.telmelin.app.data.local.MediaCacheManager
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.LiveSportItem
import com.telmelin.app.data.model.LiveTvChannel
import com.telmelin.app.data.model.StreamLinkItem
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.repository.LiveTvRepository
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.ui.theme.bgDark
import com.telmelin.app.util.DeviceUtils
import com.telmelin.app.util.SubtitleTtsManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A stream with no subject, no event flag and no offline flag is a live TV channel: the Live TV
 * starters hand over only its URL and name.
 */
@OptIn(UnstableApi::class)
@Composable
fun AdaptivePlayerScreen(
    url: String,
    title: String,
    subjectId: String,
    detailPath: String,
    coverUrl: String,
    seasonNum: Int,
    episodeNum: Int,
    startPositionMs: Long,
    dubLanguage: String,
    dubSubjectId: String,
    dubDetailPath: String,
    dubName: String,
    isOffline: Boolean,
    isLiveEvent: Boolean,
    licenseKey: String,
    liveEventsList: List<LiveSportItem>,
    extraServersList: List<StreamLinkItem>,
    onBack: () -> Unit,
    onEnterPip: () -> Unit
) {
    // The cast assumes the screen is always hosted by a ComponentActivity; the window,
    // orientation, picture-in-picture listener and back handling below all go through it.
    val context = LocalContext.current
    val activity = context as ComponentActivity
    val scope = rememberCoroutineScope()
    // Remembered, so the device check runs once per composition rather than on every
    // recomposition.
    val isTvDevice = remember { DeviceUtils.isTvDevice(context) }
    // Example: an intent with blank subjectId and detailPath, isLiveEvent false and isOffline
    // false gives isLiveTv true; a blank subjectId with a non-blank detailPath gives false.
    val isLiveTv = subjectId.isBlank() && detailPath.isBlank() && !isLiveEvent && !isOffline
    // Live TV and live events share every live-only branch below: no start position, an HLS hint,
    // no seeking by arrow keys and no 2x long press.
    val isLiveStream = isLiveTv || isLiveEvent
    // One repository instance is handed to the listener, the loaders, the dub and episode
    // switches, the caption loader and the download sheet.
    val repository = remember { MovieRepository() }

    // ── Playback state ──
    val isPlaying = remember { mutableStateOf(false) }
    // Starts true so the loading text shows before the first source is even prepared.
    val isBuffering = remember { mutableStateOf(true) }
    val hasPlaybackError = remember { mutableStateOf(false) }
    val playbackErrorMessage = remember { mutableStateOf<String?>(null) }
    val firstFrameRenderedForCurrent = remember { mutableStateOf(false) }
    val rebufferCountForCurrent = remember { mutableIntStateOf(0) }
    val detail = remember { mutableStateOf<SubjectDetail?>(null) }
    val currentSeasonNum = remember { mutableIntStateOf(seasonNum) }
    val currentEpisodeNum = remember { mutableIntStateOf(episodeNum) }
    // The same list instance goes to the listener, the first load, the episode helpers and
    // selectFastestResolution, so all of them read and write one shared collection.
    val failedStreamUrls = remember { mutableStateListOf<String>() }
    val currentVideoTitle = remember { mutableStateOf(title) }
    val currentStreamUrl = remember { mutableStateOf(url) }
    val selectedDub = remember { mutableStateOf<DubInfo?>(null) }
    // Seeded with the caller's resume position and cleared by the reload effect after one use;
    // only the first load, or a reloadAt that passes a position, starts anywhere other than
    // pendingSeekMs.
    val targetStartPositionMs = remember { mutableStateOf<Long?>(startPositionMs) }
    // Second choice for the start position when targetStartPositionMs is null; the reload effect
    // resets it to 0 after reading it.
    val pendingSeekMs = remember { mutableStateOf(0L) }
    val resources = remember { mutableStateOf<List<StreamResource>>(emptyList()) }
    // The address actually handed to the player, which may be a resource's proxy rather than
    // currentStreamUrl itself.
    val activeResolvedUrl = remember { mutableStateOf("") }
    val triedProxyFallbackForCurrent = remember { mutableStateOf(false) }
    val currentServerIndex = remember { mutableIntStateOf(0) }
    // Bumped by reloadAt so the reload effect runs again even when the new URL equals the current
    // one, for example when retrying the same server.
    val streamReloadToken = remember { mutableIntStateOf(0) }
    // Read by the DRM provider each time a source is built, so it must change before the reload
    // that needs the new key.
    val currentLicenseKey = remember { mutableStateOf(licenseKey) }
    // Starts as the intent's server list and is replaced wholesale when another live event is
    // picked.
    val eventServers = remember { mutableStateOf(extraServersList) }
    val currentChannel = remember { mutableStateOf<LiveTvChannel?>(null) }
    val allChannels = remember { mutableStateOf<List<LiveTvChannel>>(emptyList()) }
    // Recomputed on each recomposition from the loaded detail; always false for live and offline
    // playback, whatever the detail says.
    val hasNextEpisode = !isLiveStream && !isOffline &&
        nextEpisodeOf(detail.value, currentSeasonNum.intValue, currentEpisodeNum.intValue) != null
    // The listener is remembered once, so it reads this holder to see the latest value instead of
    // the one captured at creation.
    val latestHasNextEp = rememberUpdatedState(hasNextEpisode)

    // ── View state ──
    var currentPosition by remember { mutableLongStateOf(0L) }
    var totalDuration by remember { mutableLongStateOf(0L) }
    var bufferedPosition by remember { mutableLongStateOf(0L) }
    var bufferedAheadMs by remember { mutableLongStateOf(0L) }
    var showControls by remember { mutableStateOf(true) }
    var isFullscreen by remember { mutableStateOf(false) }
    var isInPip by remember { mutableStateOf(false) }
    var isLocked by remember { mutableStateOf(false) }
    // Toggled only between FIT and ZOOM by the landscape view's resize callback.
    var resizeMode by remember { mutableIntStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    var playbackSpeed by remember { mutableFloatStateOf(1f) }
    // Set by the long-press handler and cleared by the views through onFastForward2xChange.
    var isFastForwarding2x by remember { mutableStateOf(false) }
    // Ranges 0 to 200; values above 100 are served by the loudness enhancer rather than the player
    // volume.
    var volumePercent by remember { mutableIntStateOf(100) }
    // Only a readout until the first brightness adjustment, since the window brightness is written
    // only in adjustBrightness.
    var brightnessPercent by remember { mutableIntStateOf(50) }
    var showVolumeOverlay by remember { mutableStateOf(false) }
    var showBrightnessOverlay by remember { mutableStateOf(false) }
    // Each bump restarts the 800 ms effect that hides the volume and brightness overlays.
    var overlayToken by remember { mutableIntStateOf(0) }
    var audioSyncOffsetMs by remember { mutableLongStateOf(0L) }
    var showAudioSync by remember { mutableStateOf(false) }
    var showTranslator by remember { mutableStateOf(false) }
    var showDownloadSheet by remember { mutableStateOf(false) }
    var isHumanVerificationRequired by remember { mutableStateOf(false) }
    // Up to four typed remote digits, shown as the loading text while pending.
    var channelDigits by remember { mutableStateOf("") }

    // ── Player ──
    val trackSelector = remember { DefaultTrackSelector(context) }
    // Both are shared with the listener, which receives the same instances.
    val bandwidthMeter = remember { DefaultBandwidthMeter.Builder(context).build() }
    // The same processor goes into the renderers and into AudioSyncDialog, so the dialog changes
    // the processor the playing audio passes through.
    val audioSyncProcessor = remember { AudioSyncAudioProcessor() }
    // Built once; the remembered player outlives recompositions and is released only by
    // PlayerReleaseEffect.
    val player = remember {
        // The DRM manager is asked for each new source, so a server switch picks up its own key.
        val mediaSourceFactory = DefaultMediaSourceFactory(MediaCacheManager.getDataSourceFactory(context))
            .setDrmSessionManagerProvider { _ ->
                currentLicenseKey.value.takeIf { isLiveEvent && it.isNotBlank() }
                    ?.let { buildClearKeyDrmSessionManager(it) }
                    ?: DrmSessionManager.DRM_UNSUPPORTED
            }
        // The custom renderers factory gets the audio sync processor.
        ExoPlayer.Builder(context, CustomRenderersFactory(context, audioSyncProcessor))
            .setTrackSelector(trackSelector)
            .setBandwidthMeter(bandwidthMeter)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
    }
    // Views and the release effect read the player through this holder rather than through player
    // directly.
    val exoPlayer = remember { mutableStateOf<ExoPlayer?>(player) }
    // Bound to the player's audio session, so it affects only this player's output.
    val loudnessEnhancer = remember {
        // Creation can throw where the effect is unavailable; the holder is then null and volume
        // stops at the player's 100 %, while the percentage readout still climbs to 200.
        mutableStateOf(try { LoudnessEnhancer(player.audioSessionId) } catch (_: Exception) { null })
    }

    // Created once and handed the state holders themselves, not their values, so it reads and
    // writes the same state this screen renders; several holders are passed twice under different
    // names.
    val listener = remember {
        // Runs the failover ladder and mirrors player events into the state passed in.
        AdaptivePlayerListener(
            isTvDevice = isTvDevice,
            activity = activity,
            isPlaying = isPlaying,
            isBuffering = isBuffering,
            bandwidthMeter = bandwidthMeter,
            trackSelector = trackSelector,
            latestHasNextEp = latestHasNextEp,
            firstFrameRenderedForCurrent = firstFrameRenderedForCurrent,
            rebufferCountForCurrent = rebufferCountForCurrent,
            hasPlaybackError = hasPlaybackError,
            playbackErrorMessage = playbackErrorMessage,
            detail = detail,
            currentSeasonNum = currentSeasonNum,
            currentEpisodeNum = currentEpisodeNum,
            context = context,
            subjectId = subjectId,
            detailPath = detailPath,
            failedStreamUrls = failedStreamUrls,
            scope = scope,
            exoPlayer = exoPlayer,
            initialCoverUrl = coverUrl,
            currentVideoTitle = currentVideoTitle,
            currentStreamUrl = currentStreamUrl,
            selectedDub = selectedDub,
            targetStartPositionMs = targetStartPositionMs,
            pendingSeekMs = pendingSeekMs,
            repository = repository,
            initialVideoTitle = title,
            resources = resources,
            latestStreamUrl = currentStreamUrl,
            player = player,
            isLiveTv = isLiveTv,
            isLiveEvent = isLiveEvent,
            latestChannel = currentChannel,
            latestExtraServers = eventServers,
            latestResources = resources,
            activeResolvedUrl = activeResolvedUrl,
            triedProxyFallbackForCurrent = triedProxyFallbackForCurrent,
            currentServerIndex = currentServerIndex,
            streamReloadToken = streamReloadToken,
            latestDetail = detail,
            latestSelectedDub = selectedDub,
            latestSeason = currentSeasonNum,
            latestEpisode = currentEpisodeNum
        )
    }

    // Keyed on the remembered player, which never changes, so setup runs once on entry and
    // onDispose once on leaving.
    DisposableEffect(player) {
        // Attached before any source is loaded, so the listener sees the first load's events.
        player.addListener(listener)
        (activity as? PlayerActivity)?.setPlayerInstance(player)
        // Reports the title as not yet playing; the later analytics effect updates the playing
        // flag.
        AppAnalyticsManager.setWatching(currentVideoTitle.value, detailPath, false)
        // Switches the layout to the landscape branch while in picture-in-picture.
        val pipListener = Consumer<PictureInPictureModeChangedInfo> { isInPip = it.isInPictureInPictureMode }
        activity.addOnPictureInPictureModeChangedListener(pipListener)
        // Built up front, so it captures the enhancer present at entry while the other references
        // are live holders read when it runs.
        val release = PlayerReleaseEffect(
            isLiveTv = isLiveTv,
            isLiveEvent = isLiveEvent,
            player = player,
            context = context,
            subjectId = subjectId,
            detailPath = detailPath,
            latestVideoTitleRef = currentVideoTitle,
            latestDetailRef = detail,
            initialCoverUrl = coverUrl,
            latestStreamUrlRef = currentStreamUrl,
            latestSeasonRef = currentSeasonNum,
            latestEpisodeRef = currentEpisodeNum,
            latestSelectedDubRef = selectedDub,
            activity = activity,
            listener = listener,
            enhancer = loudnessEnhancer.value,
            exoPlayerDelegate = exoPlayer,
            loudnessEnhancerDelegate = loudnessEnhancer
        )
        // Teardown runs in order: stop PiP callbacks, clear the watching report, then hand the
        // release of the player and the saving of progress to PlayerReleaseEffect.
        onDispose {
            activity.removeOnPictureInPictureModeChangedListener(pipListener)
            AppAnalyticsManager.clearWatching()
            // dispose is called last, after the screen's own listeners have been detached.
            release.dispose()
        }
    }

    // ── Loading ──
    LaunchedEffect(Unit) {
        // Runs once on entry; only movies and series load details, while live and offline playback
        // starts from the URL given.
        if (!isLiveStream && !isOffline) {
            // Any exception from the loader is swallowed, so the stream passed in keeps playing
            // even when details, dubs or resources fail to load.
            try {
                // The dub language falls back to dubName when blank, and the stream subject to
                // subjectId when no dub subject is given.
                loadAdaptivePlayerData(
                    failedStreamUrls = failedStreamUrls,
                    context = context,
                    subjectId = subjectId,
                    detailPath = detailPath,
                    initialDubSubjectId = dubSubjectId,
                    initialDubLanguage = dubLanguage.ifBlank { dubName },
                    repository = repository,
                    streamSubjectId = dubSubjectId.ifBlank { subjectId },
                    currentSeasonNumState = currentSeasonNum,
                    currentEpisodeNumState = currentEpisodeNum,
                    resourcesState = resources,
                    currentStreamUrlState = currentStreamUrl,
                    detailState = detail,
                    selectedDubState = selectedDub
                )
            } catch (_: Exception) {
                // The stream handed in keeps playing without the extra details.
            }
        } else if (isLiveEvent) {
            // Example: servers [A, B, C] with url B gives index 1; a url not in the list gives -1,
            // coerced to 0.
            currentServerIndex.intValue = eventServers.value.indexOfFirst { it.url == url }.coerceAtLeast(0)
        } else if (isLiveTv) {
            // The full channel list feeds channel stepping, typed numbers and the related-channels
            // row.
            val channels = LiveTvRepository().getChannels(context)
            allChannels.value = channels
            // Matching by server URL comes first; a name match, ignoring case, is only the
            // fallback.
            val channel = channels.firstOrNull { ch -> ch.activeServers.any { it.url == url } }
                ?: channels.firstOrNull { it.name.equals(title, ignoreCase = true) }
            // Stays null when neither match succeeds, leaving the channel features without a
            // current channel.
            currentChannel.value = channel
            // Example: a channel with servers [X, Y] and url Y gives index 1; no channel gives 0.
            currentServerIndex.intValue = channel?.activeServers?.indexOfFirst { it.url == url }?.coerceAtLeast(0) ?: 0
        }
    }

    // The last channel and server are kept for the Live TV tab's resume starter.
    LaunchedEffect(currentChannel.value, currentServerIndex.intValue) {
        // Keyed on both values, so a server switch within the same channel is saved too; nothing
        // is saved while no channel is known.
        currentChannel.value?.let { DeviceUtils.saveLastPlayedLiveChannel(context, it, currentServerIndex.intValue) }
    }

    // (Re)load on every new URL or reload token, resuming at the target position when one is set.
    LaunchedEffect(currentStreamUrl.value, streamReloadToken.intValue) {
        // Keyed on both the URL and the reload token, so a change to either restarts this load.
        val source = currentStreamUrl.value
        // A blank URL means no stream has been chosen yet; the loading text then reads "Finding
        // the best server...".
        if (source.isBlank()) return@LaunchedEffect
        // A resource's proxy address is tried first; the listener falls back to the source itself.
        val resolved = resources.value.firstOrNull { it.url == source }?.proxyUrl?.takeIf { it.isNotBlank() } ?: source
        // Kept so the listener knows which address actually failed.
        activeResolvedUrl.value = resolved
        // These per-stream flags are reset so the listener treats each load as fresh.
        triedProxyFallbackForCurrent.value = false
        firstFrameRenderedForCurrent.value = false
        rebufferCountForCurrent.intValue = 0
        isBuffering.value = true
        // Example: opened at 90000 ms, the first load starts at 90 s; a later server switch passes
        // null, so it starts at pendingSeekMs, usually 0.
        val start = targetStartPositionMs.value ?: pendingSeekMs.value
        // Both values are consumed here, so they apply to one load only.
        targetStartPositionMs.value = null
        pendingSeekMs.value = 0L
        // Live streams pass the HLS hint.
        val item = buildPlayableMediaItem(resolved, preferHlsHint = isLiveStream)
        // Live items get no start position; on-demand items start at the chosen position.
        if (isLiveStream) player.setMediaItem(item) else player.setMediaItem(item, start)
        // prepare then playWhenReady starts playback as soon as enough is buffered.
        player.prepare()
        player.playWhenReady = true
    }

    // Position readouts and the translator's sync.
    LaunchedEffect(player) {
        // Polls twice a second until the effect is cancelled, which interrupts the delay.
        while (true) {
            currentPosition = player.currentPosition.coerceAtLeast(0L)
            // duration can be negative while unknown, so it is clamped to 0 for the views.
            totalDuration = player.duration.coerceAtLeast(0L)
            bufferedPosition = player.bufferedPosition
            bufferedAheadMs = player.totalBufferedDuration
            // Keeps the translator's spoken captions aligned with the current position.
            SubtitleTtsManager.syncWithPlayback(currentPosition, player)
            delay(500)
        }
    }
    // The captions of the playing episode feed the translator.
    LaunchedEffect(currentSeasonNum.intValue, currentEpisodeNum.intValue, selectedDub.value) {
        // Reloads captions on every episode or dub change, and never for live or offline playback.
        if (!isLiveStream && !isOffline) {
            val dub = selectedDub.value
            // A dub's ids are used only when non-blank; otherwise the subject's own ids are used.
            SubtitleTtsManager.loadCaptionsForEpisode(
                repository,
                dub?.subjectId?.ifBlank { null } ?: subjectId,
                dub?.detailPath?.ifBlank { null } ?: detailPath,
                currentSeasonNum.intValue,
                currentEpisodeNum.intValue
            )
        }
    }
    LaunchedEffect(currentVideoTitle.value, isPlaying.value) {
        // Re-reports the watching state whenever the title changes or playback starts or stops.
        AppAnalyticsManager.setWatching(currentVideoTitle.value, detailPath, isPlaying.value)
    }

    // Keying on all three restarts the timer on any change, so a tap or a lock toggle gives a
    // fresh four seconds.
    LaunchedEffect(showControls, isPlaying.value, isLocked) {
        // Paused playback keeps the controls shown, since the restarted effect does nothing then.
        if (showControls && isPlaying.value) {
            delay(4000)
            // Example: controls shown at 0 s while playing hide at 4 s unless a key changes first.
            showControls = false
        }
    }
    // Each overlay bump restarts this effect, so the overlays vanish 800 ms after the last
    // adjustment.
    LaunchedEffect(overlayToken) {
        delay(800)
        showVolumeOverlay = false
        showBrightnessOverlay = false
    }
    // The sponsor's check pauses the video until it is done.
    LaunchedEffect(isHumanVerificationRequired) {
        // Only pauses; clearing the flag does not resume playback here.
        if (isHumanVerificationRequired) player.pause()
    }

    // ── Actions ──
    fun reloadAt(newUrl: String, positionMs: Long?) {
        // Clears any error first so the overlay disappears while the new source loads.
        hasPlaybackError.value = false
        playbackErrorMessage.value = null
        targetStartPositionMs.value = positionMs
        currentStreamUrl.value = newUrl
        // The token bump reloads even when newUrl equals the current URL.
        streamReloadToken.intValue += 1
    }
    // The same action backs the on-screen button and the remote's play/pause key.
    val togglePlayPause = {
        if (player.isPlaying) player.pause() else {
            // At the end of the media, play alone would not restart, so the position returns to 0
            // first.
            if (player.playbackState == androidx.media3.common.Player.STATE_ENDED) player.seekTo(0L)
            player.play()
        }
    }
    // Example: at 6 s this seeks to 0, not to -4 s.
    val rewind10 = { player.seekTo((player.currentPosition - 10_000L).coerceAtLeast(0L)) }
    // Example: at 95 s of 100 s this seeks to 100 s; with no known duration it seeks forward
    // unclamped.
    val forward10 = {
        val target = player.currentPosition + 10_000L
        player.seekTo(if (player.duration > 0) target.coerceAtMost(player.duration) else target)
    }
    // Negative seek targets are clamped to 0.
    val seekTo: (Long) -> Unit = { player.seekTo(it.coerceAtLeast(0L)) }
    // Keeps the current position, so a quality change resumes where it was.
    val switchQuality: (StreamResource) -> Unit = { reloadAt(it.url, player.currentPosition) }
    // Uses the channel's servers on live TV and the event's servers otherwise; an index outside
    // that list changes nothing.
    val switchLiveServer: (Int) -> Unit = { index ->
        val servers = if (isLiveTv) currentChannel.value?.activeServers.orEmpty() else eventServers.value
        servers.getOrNull(index)?.let { server ->
            currentServerIndex.intValue = index
            // A server with a blank key keeps the previous key; it is set before reloadAt so the
            // new source's DRM manager reads it.
            currentLicenseKey.value = server.licenseKey.ifBlank { currentLicenseKey.value }
            // No position: live streams start without one.
            reloadAt(server.url, null)
        }
    }
    // Always starts on the channel's first server; a channel with no servers changes the title and
    // selection but not the stream.
    val switchLiveChannel: (LiveTvChannel) -> Unit = { channel ->
        currentChannel.value = channel
        currentServerIndex.intValue = 0
        currentVideoTitle.value = channel.name
        channel.activeServers.firstOrNull()?.let {
            // Unlike a server switch, a blank key here replaces the previous key.
            currentLicenseKey.value = it.licenseKey
            reloadAt(it.url, null)
        }
    }
    // Example: with 10 channels, stepping 1 from index 9 gives 0 and stepping -1 from index 0
    // gives 9.
    val stepChannel: (Int) -> Unit = { step ->
        val channels = allChannels.value
        if (channels.isNotEmpty()) {
            // Returns -1 when the current channel is not in the list; stepping 1 then lands on
            // channel 0.
            val index = channels.indexOf(currentChannel.value)
            switchLiveChannel(channels[Math.floorMod(index + step, channels.size)])
        }
    }
    // An event counts as started only if one of its links has a non-blank URL.
    val switchLiveEvent: (LiveSportItem) -> Unit = { event ->
        val servers = event.streamLinks
        val first = servers.firstOrNull { it.url.isNotBlank() }
        if (first == null) {
            // An event without a usable link leaves the current stream, title and server list
            // unchanged.
            Toast.makeText(context, "Match is upcoming. Live stream has not started yet.", Toast.LENGTH_SHORT).show()
        } else {
            // The server list is replaced before the index is set, so the index refers to the new
            // list.
            eventServers.value = servers
            // Example: links [blank, A, B] pick A at index 1.
            currentServerIndex.intValue = servers.indexOf(first)
            currentVideoTitle.value = event.matchTitle
            // Set before reloadAt so the first source of the event uses its own key.
            currentLicenseKey.value = first.licenseKey
            reloadAt(first.url, null)
        }
    }
    // Sets the dub at once, while the resource load below runs in the screen's scope.
    val switchDub: (DubInfo) -> Unit = { dub ->
        selectedDub.value = dub
        val position = player.currentPosition
        scope.launch {
            // Uses the dub's ids when non-blank, for the episode currently shown.
            val list = loadStreamingResources(
                repository,
                dub.subjectId.ifBlank { subjectId },
                dub.detailPath.ifBlank { detailPath },
                currentSeasonNum,
                currentEpisodeNum
            )
            // The position captured at tap time is reused, so the new audio resumes at the same
            // moment.
            val best = selectFastestResolution(failedStreamUrls, list)
            // Resources are replaced only when a playable choice exists.
            if (best != null) {
                resources.value = list
                reloadAt(best.url, position)
            } else {
                // No playable choice leaves the current resources and stream as they are.
                Toast.makeText(context, "This audio is not available for this episode.", Toast.LENGTH_SHORT).show()
            }
        }
    }
    // Delegates with the state holders so the helper can write the new episode's state directly.
    val switchEpisode: (Int, Int) -> Unit = { season, episode ->
        switchToEpisode(
            season, episode, detail, currentSeasonNum, currentEpisodeNum, subjectId, detailPath,
            failedStreamUrls, scope, currentVideoTitle, currentStreamUrl, selectedDub,
            targetStartPositionMs, pendingSeekMs, hasPlaybackError, playbackErrorMessage, isBuffering,
            repository, title, resources
        )
    }
    // Same hand-off as switchEpisode, plus context, the player holder and the cover URL.
    val playNext = {
        playNextEpisode(
            detail = detail, currentSeasonNum = currentSeasonNum, currentEpisodeNum = currentEpisodeNum,
            context = context, subjectId = subjectId, detailPath = detailPath,
            failedStreamUrls = failedStreamUrls, scope = scope, exoPlayer = exoPlayer,
            initialCoverUrl = coverUrl, currentVideoTitle = currentVideoTitle,
            currentStreamUrl = currentStreamUrl, selectedDub = selectedDub,
            targetStartPositionMs = targetStartPositionMs, pendingSeekMs = pendingSeekMs,
            hasPlaybackError = hasPlaybackError, playbackErrorMessage = playbackErrorMessage,
            isBuffering = isBuffering, repository = repository, initialVideoTitle = title,
            resources = resources
        )
    }
    // Example: from 1.25 the next speed is 1.5; from 2 it wraps to 0.5.
    val cyclePlaybackSpeed = {
        val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
        playbackSpeed = speeds[(speeds.indexOf(playbackSpeed) + 1) % speeds.size]
        player.setPlaybackSpeed(playbackSpeed)
    }
    // Up to 100 % is the player's own volume; above it the enhancer adds up to 10 dB.
    val adjustVolume: (Int) -> Unit = { delta ->
        volumePercent = (volumePercent + delta).coerceIn(0, 200)
        player.volume = volumePercent.coerceAtMost(100) / 100f
        loudnessEnhancer.value?.let { enhancer ->
            enhancer.setTargetGain((volumePercent - 100).coerceAtLeast(0) * 10)
            // Example: 150 % keeps the player at 1.0 and sets a gain of 500 millibels with the
            // enhancer on; 100 % or less turns it off.
            enhancer.enabled = volumePercent > 100
        }
        showVolumeOverlay = true
        showBrightnessOverlay = false
    }
    // The minimum of 1 keeps screenBrightness at 0.01 instead of 0.
    val adjustBrightness: (Int) -> Unit = { delta ->
        brightnessPercent = (brightnessPercent + delta).coerceIn(1, 100)
        activity.window.attributes = activity.window.attributes.apply { screenBrightness = brightnessPercent / 100f }
        showBrightnessOverlay = true
        showVolumeOverlay = false
    }
    // Sensor landscape lets either landscape side be used.
    val enterFullscreen = {
        isFullscreen = true
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }
    // TV has no portrait mode, so leaving fullscreen leaves the screen.
    val exitFullscreen = {
        if (isTvDevice) onBack() else {
            isFullscreen = false
            // Locks to portrait rather than returning to the sensor.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
    // Outside phone fullscreen, back falls through to the default handling.
    BackHandler(enabled = isFullscreen && !isTvDevice) { exitFullscreen() }

    // Lets the remembered gesture listener read the current controls state.
    val latestShowControls = rememberUpdatedState(showControls)
    // Remembered once; the listener reads live values through the updated-state holders.
    val gestureDetector = remember {
        // The views feed their touch events to this detector.
        GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // Reads the updated holder because the remembered listener would otherwise see
                // only the first value.
                showControls = !latestShowControls.value
                // Returning true marks the tap as consumed.
                return true
            }

            // Speeds up only on-demand playback that is already playing.
            override fun onLongPress(e: MotionEvent) {
                if (!isLiveStream && player.isPlaying) {
                    isFastForwarding2x = true
                    // Changes the player only; playbackSpeed keeps its value, so the cycle
                    // button's order is unaffected.
                    player.setPlaybackSpeed(2f)
                }
            }
        })
    }

    // Remote keys: channel up/down and digits on live TV, play/pause and seeking everywhere.
    val latestIsPlaying = rememberUpdatedState(isPlaying.value)
    // Keyed on the activity, so the key listener is set once and cleared on leave.
    DisposableEffect(activity) {
        // Remote keys reach the screen only when hosted by PlayerActivity.
        val playerActivity = activity as? PlayerActivity
        // Returning true consumes the key; false lets the activity handle it.
        playerActivity?.onRemoteKeyEventListener = { event ->
            if (event.action != KeyEvent.ACTION_DOWN) false else when (event.keyCode) {
                // Consumed only on live TV; other streams let channel keys pass through.
                KeyEvent.KEYCODE_CHANNEL_UP -> { if (isLiveTv) stepChannel(1); isLiveTv }
                // Same rule as channel up, stepping back one channel.
                KeyEvent.KEYCODE_CHANNEL_DOWN -> { if (isLiveTv) stepChannel(-1); isLiveTv }
                in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                    // Example: digits 1, 2, 3, 4, 5 leave "2345", since only the last four are
                    // kept.
                    if (isLiveTv) channelDigits = (channelDigits + (event.keyCode - KeyEvent.KEYCODE_0)).takeLast(4)
                    isLiveTv
                }
                // Media keys are always consumed, on live streams too.
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { togglePlayPause(); true }
                // These act on the player directly.
                KeyEvent.KEYCODE_MEDIA_PLAY -> { player.play(); true }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> { player.pause(); true }
                // Uses the same clamped seek as the on-screen button.
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { forward10(); true }
                KeyEvent.KEYCODE_MEDIA_REWIND -> { rewind10(); true }
                // Left and right are handled together and split below.
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // With the controls hidden the arrows seek; with them shown they move focus.
                    if (!latestShowControls.value && !isLiveStream) {
                        // Seeks ten seconds either way.
                        if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) rewind10() else forward10()
                        // Consumed only when it seeked.
                        true
                    } else false
                }
                // Center and Enter share one branch.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    // With the controls already shown, the key passes through to the focused
                    // control.
                    if (!latestShowControls.value) {
                        // Shows the controls and resumes playback if it was paused.
                        showControls = true
                        if (!latestIsPlaying.value) player.play()
                        true
                    } else false
                }
                else -> false
            }
        }
        // Clears the callback so the activity does not call into a disposed screen.
        onDispose { playerActivity?.onRemoteKeyEventListener = null }
    }
    // Typed channel numbers jump once the digits stop coming.
    LaunchedEffect(channelDigits) {
        // Each new digit restarts this effect, so the wait is measured from the last key press.
        if (channelDigits.isNotEmpty()) {
            // Example: "1" then "2" within 1.5 s waits 1.5 s after the "2" and tunes to 12.
            delay(1500)
            // The fallback of 0 leads to no channel, like "0" itself.
            val number = channelDigits.toIntOrNull() ?: 0
            channelDigits = ""
            // Channel numbers are 1-based; a number beyond the list does nothing.
            allChannels.value.getOrNull(number - 1)?.let(switchLiveChannel)
        }
    }

    // ── Layout ──
    val activeServers = if (isLiveTv) currentChannel.value?.activeServers.orEmpty() else eventServers.value
    // 1-based for display; 0 while the current channel is unknown.
    val channelNumber = allChannels.value.indexOf(currentChannel.value) + 1
    // Typed digits take priority over the server search and buffering texts.
    val loadingStatusText = when {
        channelDigits.isNotEmpty() -> "CH $channelDigits"
        currentStreamUrl.value.isBlank() -> "Finding the best server..."
        else -> "Buffering..."
    }
    // A BoxScope extension so matchParentSize can cover the video box it is drawn in.
    val errorOverlay: @Composable BoxScope.() -> Unit = {
        if (hasPlaybackError.value) {
            Box(modifier = Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
                // Falls back to a generic text when no message was set.
                Text(
                    text = playbackErrorMessage.value ?: "Playback failed.",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .padding(24.dp)
                        .background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(10.dp))
                        .padding(14.dp)
                )
            }
        }
    }

    // TV, fullscreen and picture-in-picture all use the landscape view.
    if (isTvDevice || isFullscreen || isInPip) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // Controls are suppressed in picture-in-picture even when showControls is true.
            LandscapePlayerView(
                player = exoPlayer.value,
                currentVideoTitle = currentVideoTitle.value,
                detail = detail.value,
                selectedDub = selectedDub.value,
                isBuffering = isBuffering.value,
                loadingStatusText = loadingStatusText,
                isPlaying = isPlaying.value,
                currentPosition = currentPosition,
                totalDuration = totalDuration,
                bufferedPosition = bufferedPosition,
                bufferedAheadMs = bufferedAheadMs,
                playbackSpeed = playbackSpeed,
                isFastForwarding2x = isFastForwarding2x,
                onFastForward2xChange = { isFastForwarding2x = it },
                showControls = showControls && !isInPip,
                isLocked = isLocked,
                onToggleLock = { isLocked = !isLocked },
                resizeMode = resizeMode,
                onToggleResizeMode = {
                    resizeMode = if (resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
                },
                onEnterPip = onEnterPip,
                onExitFullscreen = exitFullscreen,
                onTogglePlayPause = togglePlayPause,
                onRewind10 = rewind10,
                onForward10 = forward10,
                onSeekTo = seekTo,
                onCyclePlaybackSpeed = cyclePlaybackSpeed,
                onSwitchDub = switchDub,
                hasNextEpisode = hasNextEpisode,
                onPlayNextEpisode = playNext,
                gestureDetector = gestureDetector,
                volumePercent = volumePercent,
                brightnessPercent = brightnessPercent,
                showVolumeOverlay = showVolumeOverlay,
                showBrightnessOverlay = showBrightnessOverlay,
                onVolumeAdjust = adjustVolume,
                onBrightnessAdjust = adjustBrightness,
                onResetOverlayToken = { overlayToken += 1 },
                audioSyncOffsetMs = audioSyncOffsetMs,
                onOpenAudioSync = { showAudioSync = true },
                onOpenTranslator = { showTranslator = true },
                isLiveStream = isLiveStream,
                channelNumber = channelNumber,
                onNextChannel = if (isLiveTv) ({ stepChannel(1) }) else null,
                onPrevChannel = if (isLiveTv) ({ stepChannel(-1) }) else null,
                onSwitchLiveServer = switchLiveServer,
                currentServerIndex = currentServerIndex.intValue,
                serverCount = activeServers.size
            )
            // Drawn after the view so the error sits on top of it.
            errorOverlay()
        }
    } else {
        // Portrait stacks the video box above the details panel.
        Column(modifier = Modifier.fillMaxSize().background(bgDark)) {
            Box(modifier = Modifier.fillMaxWidth()) {
                // Unlike the landscape view, it gets onBack and onEnterFullscreen instead of the
                // lock and resize controls.
                PortraitVideoPlayerBox(
                    exoPlayer = exoPlayer.value,
                    currentVideoTitle = currentVideoTitle.value,
                    showControls = showControls,
                    isBuffering = isBuffering.value,
                    loadingStatusText = loadingStatusText,
                    isPlaying = isPlaying.value,
                    currentPosition = currentPosition,
                    totalDuration = totalDuration,
                    bufferedPosition = bufferedPosition,
                    bufferedAheadMs = bufferedAheadMs,
                    isFastForwarding2x = isFastForwarding2x,
                    onFastForward2xChange = { isFastForwarding2x = it },
                    playbackSpeed = playbackSpeed,
                    hasNextEpisode = hasNextEpisode,
                    onPlayNextEpisode = playNext,
                    onEnterFullscreen = enterFullscreen,
                    onBack = onBack,
                    onEnterPip = onEnterPip,
                    onTogglePlayPause = togglePlayPause,
                    onRewind10 = rewind10,
                    onForward10 = forward10,
                    onSeekTo = seekTo,
                    gestureDetector = gestureDetector,
                    isLiveStream = isLiveStream,
                    channelNumber = channelNumber,
                    onNextChannel = if (isLiveTv) ({ stepChannel(1) }) else null,
                    onPrevChannel = if (isLiveTv) ({ stepChannel(-1) }) else null,
                    onSwitchLiveServer = switchLiveServer,
                    currentServerIndex = currentServerIndex.intValue,
                    serverCount = activeServers.size,
                    audioSyncOffsetMs = audioSyncOffsetMs,
                    onOpenAudioSync = { showAudioSync = true },
                    isHumanVerificationRequired = isHumanVerificationRequired
                )
                // Drawn after the video box so the error covers only the video area.
                errorOverlay()
            }
            // weight(1f) gives the details panel all the height below the video.
            PortraitMediaDetails(
                context = context,
                detail = detail.value,
                currentVideoTitle = currentVideoTitle.value,
                isLiveStream = isLiveStream,
                isOffline = isOffline,
                isLiveEvent = isLiveEvent,
                liveEvents = liveEventsList,
                onSwitchLiveEvent = switchLiveEvent,
                currentChannel = currentChannel.value,
                activeServers = activeServers,
                currentServerIndex = currentServerIndex.intValue,
                onSwitchLiveServer = switchLiveServer,
                relatedChannels = allChannels.value.filter { it.category == currentChannel.value?.category },
                onSwitchLiveChannel = switchLiveChannel,
                currentSeasonNum = currentSeasonNum.intValue,
                currentEpisodeNum = currentEpisodeNum.intValue,
                selectedDub = selectedDub.value,
                resources = resources.value,
                currentStreamUrl = currentStreamUrl.value,
                recommendations = emptyList(),
                onSwitchDub = switchDub,
                onSwitchEpisode = switchEpisode,
                onSwitchQuality = switchQuality,
                onOpenDownloadSheet = { showDownloadSheet = true },
                onRecommendationClick = {},
                audioSyncOffsetMs = audioSyncOffsetMs,
                onOpenAudioSync = { showAudioSync = true },
                onOpenTranslator = { showTranslator = true },
                isHumanVerificationRequired = isHumanVerificationRequired,
                onHumanVerificationChanged = { isHumanVerificationRequired = it },
                modifier = Modifier.weight(1f)
            )
        }
    }

    if (showAudioSync) {
        // Drawn after the layout so it opens over either view; dismiss clears its flag.
        AudioSyncDialog(
            processor = audioSyncProcessor,
            onOffsetChanged = { audioSyncOffsetMs = it },
            onDismiss = { showAudioSync = false }
        )
    }
    if (showTranslator) {
        // Closing it clears its flag; its captions come from the caption effect above.
        TranslatorPanel(onDismiss = { showTranslator = false })
    }
    if (showDownloadSheet) {
        // Downloads use the subject's own ids, the current season, the dub shown and the loaded
        // resources.
        PlayerDownloadSheet(
            detail = detail.value,
            resources = resources.value,
            season = currentSeasonNum.intValue,
            dub = selectedDub.value,
            repository = repository,
            subjectId = subjectId,
            detailPath = detailPath,
            onDismiss = { showDownloadSheet = false }
        )
    }
}
