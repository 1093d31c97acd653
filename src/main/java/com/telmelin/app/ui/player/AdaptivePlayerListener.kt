/*
 * Mirrors Media3 player events into Compose state owned by the player screen, and reacts to those
 * events. Buffering and ready transitions apply a simple quality rule through the shared
 * DefaultTrackSelector: resolution is capped after rebuffering on a slow estimate and lifted again
 * when bandwidth recovers. When playback ends, control passes to playNextEpisode if the latest
 * state says another episode exists. Errors go down a fallback ladder: one retry with the original
 * source, then the next unfailed live server, then the next unfailed event server, then another
 * stream resource, and finally a PlayerErrorRecovery coroutine.
 */
package com.telmelin.app.ui.player

import android.content.Context
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.LiveTvChannel
import com.telmelin.app.data.model.StreamLinkItem
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.repository.MovieRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each constructor argument is a reference to state the caller owns. The latest* State values are
 * read at event time, so callbacks see current values rather than values captured when the
 * listener was built.
 */
class AdaptivePlayerListener(
    private val isTvDevice: Boolean,
    private val activity: ComponentActivity,
    private val isPlaying: MutableState<Boolean>,
    private val isBuffering: MutableState<Boolean>,
    private val bandwidthMeter: DefaultBandwidthMeter,
    private val trackSelector: DefaultTrackSelector,
    private val latestHasNextEp: State<Boolean>,
    private val firstFrameRenderedForCurrent: MutableState<Boolean>,
    private val rebufferCountForCurrent: MutableIntState,
    private val hasPlaybackError: MutableState<Boolean>,
    private val playbackErrorMessage: MutableState<String?>,
    private val detail: MutableState<SubjectDetail?>,
    private val currentSeasonNum: MutableIntState,
    private val currentEpisodeNum: MutableIntState,
    private val context: Context,
    private val subjectId: String,
    private val detailPath: String,
    private val failedStreamUrls: SnapshotStateList<String>,
    private val scope: CoroutineScope,
    private val exoPlayer: MutableState<ExoPlayer?>,
    private val initialCoverUrl: String?,
    private val currentVideoTitle: MutableState<String>,
    private val currentStreamUrl: MutableState<String>,
    private val selectedDub: MutableState<DubInfo?>,
    private val targetStartPositionMs: MutableState<Long?>,
    private val pendingSeekMs: MutableState<Long>,
    private val repository: MovieRepository,
    private val initialVideoTitle: String,
    private val resources: MutableState<List<StreamResource>>,
    private val latestStreamUrl: State<String>,
    private val player: ExoPlayer,
    private val isLiveTv: Boolean,
    private val isLiveEvent: Boolean,
    private val latestChannel: State<LiveTvChannel?>,
    private val latestExtraServers: State<List<StreamLinkItem>>,
    private val latestResources: State<List<StreamResource>>,
    private val activeResolvedUrl: MutableState<String>,
    private val triedProxyFallbackForCurrent: MutableState<Boolean>,
    private val currentServerIndex: MutableIntState,
    private val streamReloadToken: MutableIntState,
    private val latestDetail: State<SubjectDetail?>,
    private val latestSelectedDub: State<DubInfo?>,
    private val latestSeason: State<Int>,
    private val latestEpisode: State<Int>
) : Player.Listener {

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
        // A playing player is not stalled, so buffering is cleared here. Nothing sets it back to
        // true on pause; that happens only in the buffering state.
        if (playing) isBuffering.value = false
        // Picture-in-picture parameters are updated only off TV. The safe cast makes this a no-op
        // when the host activity is not a PlayerActivity.
        if (!isTvDevice) {
            (activity as? PlayerActivity)?.updatePipParams(playing)
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                isBuffering.value = true
                // Rebuffers count only after the current item has shown its first frame, so the
                // initial load's buffering never counts.
                if (firstFrameRenderedForCurrent.value) {
                    rebufferCountForCurrent.intValue += 1
                    val bps = bandwidthMeter.bitrateEstimate
                    // Cap to 480p when rebuffering on a slow connection
                    if (rebufferCountForCurrent.intValue >= 1 && bps in 1..2_200_000) {
                        // buildUponParameters keeps every other existing selector setting; only
                        // the maximum video size is changed.
                        trackSelector.setParameters(
                            trackSelector.buildUponParameters()
                                .setMaxVideoSize(854, 480)
                                .build()
                        )
                    }
                }
            }
            Player.STATE_READY -> {
                isBuffering.value = false
                hasPlaybackError.value = false
                playbackErrorMessage.value = null
                // This flag stays true for the rest of the item; only the caller resets it, and
                // from then on buffering counts as a rebuffer.
                if (!firstFrameRenderedForCurrent.value) {
                    firstFrameRenderedForCurrent.value = true
                }
                val bps = bandwidthMeter.bitrateEstimate
                // Lift the size cap again once bandwidth has recovered
                if (rebufferCountForCurrent.intValue > 0 && bps > 3_800_000L) {
                    trackSelector.setParameters(
                        trackSelector.buildUponParameters()
                            .clearVideoSizeConstraints()
                            .build()
                    )
                }
            }
            Player.STATE_ENDED -> {
                isBuffering.value = false
                // The next-episode flag is read when playback ends, not when the listener was
                // created.
                if (latestHasNextEp.value) {
                    playNextEpisode(
                        detail = detail,
                        currentSeasonNum = currentSeasonNum,
                        currentEpisodeNum = currentEpisodeNum,
                        context = context,
                        subjectId = subjectId,
                        detailPath = detailPath,
                        failedStreamUrls = failedStreamUrls,
                        scope = scope,
                        exoPlayer = exoPlayer,
                        initialCoverUrl = initialCoverUrl,
                        currentVideoTitle = currentVideoTitle,
                        currentStreamUrl = currentStreamUrl,
                        selectedDub = selectedDub,
                        targetStartPositionMs = targetStartPositionMs,
                        pendingSeekMs = pendingSeekMs,
                        hasPlaybackError = hasPlaybackError,
                        playbackErrorMessage = playbackErrorMessage,
                        isBuffering = isBuffering,
                        repository = repository,
                        initialVideoTitle = initialVideoTitle,
                        resources = resources
                    )
                }
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        isBuffering.value = false

        // currentSource is the requested URL, and activeResolvedUrl is what was actually loaded.
        // The retry branch runs only when these differ.
        val currentSource = latestStreamUrl.value
        val resolvedSource = activeResolvedUrl.value
        // A resolved URL failed: retry once directly with the original source
        if (resolvedSource.isNotBlank() && resolvedSource != currentSource && !triedProxyFallbackForCurrent.value) {
            triedProxyFallbackForCurrent.value = true
            // The position is clamped to 0 so a negative value is never passed as a start offset.
            val playbackPositionMs = player.currentPosition.coerceAtLeast(0L)
            val fallbackItem = buildPlayableMediaItem(currentSource, preferHlsHint = isLiveTv || isLiveEvent)
            player.stop()
            player.clearMediaItems()
            // Live items start from their default position, because a saved offset is not applied
            // to a live stream.
            if (isLiveTv || isLiveEvent) {
                player.setMediaItem(fallbackItem)
            } else {
                player.setMediaItem(fallbackItem, playbackPositionMs)
            }
            player.prepare()
            player.play()
            return
        }

        // The failed source is recorded so that every later server and resource pick skips it. The
        // contains check keeps the list free of duplicates.
        if (currentSource.isNotBlank() && !failedStreamUrls.contains(currentSource)) {
            failedStreamUrls.add(currentSource)
        }

        val liveChannel = latestChannel.value
        if (isLiveTv && liveChannel != null) {
            val servers = liveChannel.activeServers
            // The first usable server in list order is picked, not the one after the current
            // index. For example, with servers [A failed, B, C], B is chosen at index 1.
            val nextIdx = servers.indexOfFirst { it.url.isNotBlank() && it.url !in failedStreamUrls }
            if (nextIdx >= 0) {
                val nextServer = servers[nextIdx]
                currentServerIndex.intValue = nextIdx
                isBuffering.value = true
                triedProxyFallbackForCurrent.value = false
                Toast.makeText(context, "⚠️ Server disconnected. Auto-switching to ${nextServer.label}...", Toast.LENGTH_SHORT).show()
                currentStreamUrl.value = nextServer.url
                // Nothing is loaded here. Setting the URL and bumping the token gives observers a
                // changed value even when the new URL equals the previous one.
                streamReloadToken.intValue += 1
                return
            }
        }

        val extraServers = latestExtraServers.value
        if (isLiveEvent && extraServers.isNotEmpty()) {
            // The same first-unfailed rule applies to event servers. currentServerIndex then
            // indexes extraServers, not the channel's server list.
            val nextIdx = extraServers.indexOfFirst { it.url.isNotBlank() && it.url !in failedStreamUrls }
            if (nextIdx >= 0) {
                val nextServer = extraServers[nextIdx]
                currentServerIndex.intValue = nextIdx
                isBuffering.value = true
                triedProxyFallbackForCurrent.value = false
                Toast.makeText(context, "⚠️ Server issue. Auto-switching to ${nextServer.label}...", Toast.LENGTH_SHORT).show()
                currentStreamUrl.value = nextServer.url
                streamReloadToken.intValue += 1
                return
            }
        }

        val allResources = latestResources.value
        val nextResolutions = allResources
            .filter { it.url.isNotBlank() && it.url !in failedStreamUrls }

        if (nextResolutions.isNotEmpty()) {
            // If selectNextBestUntried returns null, the first remaining candidate is used
            // instead.
            val nextBest = nextResolutions.selectNextBestUntried() ?: nextResolutions.first()
            val currentPositionMs = player.currentPosition.coerceAtLeast(0L)
            // Unlike the direct retry above, this branch only changes state, so the resume point
            // is stored for whoever reloads the stream.
            targetStartPositionMs.value = currentPositionMs
            Toast.makeText(context, "Checking server: ${nextBest.displayResolution}...", Toast.LENGTH_SHORT).show()
            currentStreamUrl.value = nextBest.url
            streamReloadToken.intValue += 1
        } else {
            // Once every resource has failed, recovery runs as a coroutine in scope. It gets the
            // snapshot allResources plus the live resources state, passed as unifiedResources.
            scope.launch(block = PlayerErrorRecovery(
                latestDetail = latestDetail,
                latestSelectedDub = latestSelectedDub,
                latestSeason = latestSeason,
                latestEpisode = latestEpisode,
                subjectId = subjectId,
                detailPath = detailPath,
                resources = allResources,
                repository = repository,
                player = player,
                context = context,
                isBuffering = isBuffering,
                failedStreamUrls = failedStreamUrls,
                selectedDub = selectedDub,
                unifiedResources = resources,
                targetStartPositionMs = targetStartPositionMs,
                currentStreamUrl = currentStreamUrl,
                streamReloadToken = streamReloadToken,
                hasPlaybackError = hasPlaybackError,
                playbackErrorMessage = playbackErrorMessage
            ))
        }
    }
}
