/*
 * The last step of the player's failover ladder, as a coroutine body: once every known stream has
 * failed, it hands the player's state to searchAlternativeServer, which looks for untried servers
 * under the main subject and the other dubs, or raises the playback error.
 */
package com.telmelin.app.ui.player

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.repository.MovieRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Returns a suspend lambda instead of running anything, so the caller decides when to launch it
 * and in which scope. The detail, dub, season and episode are passed as State objects, so
 * searchAlternativeServer reads their values when it runs rather than when the lambda was built.
 * The current stream list goes in as curResources, while the unifiedResources state is passed on
 * as its resources parameter. The selector hands each candidate list to selectNextBestUntried,
 * which yields the highest-resolution entry, treating a null resolution as 0, or null when the
 * list is empty.
 */
internal fun PlayerErrorRecovery(
    latestDetail: State<SubjectDetail?>,
    latestSelectedDub: State<DubInfo?>,
    latestSeason: State<Int>,
    latestEpisode: State<Int>,
    subjectId: String,
    detailPath: String,
    resources: List<StreamResource>,
    repository: MovieRepository,
    player: ExoPlayer,
    context: Context,
    isBuffering: MutableState<Boolean>,
    failedStreamUrls: SnapshotStateList<String>,
    selectedDub: MutableState<DubInfo?>,
    unifiedResources: MutableState<List<StreamResource>>,
    targetStartPositionMs: MutableState<Long?>,
    currentStreamUrl: MutableState<String>,
    streamReloadToken: MutableIntState,
    hasPlaybackError: MutableState<Boolean>,
    playbackErrorMessage: MutableState<String?>
): suspend CoroutineScope.() -> Unit = {
    searchAlternativeServer(
        latestDetailRef = latestDetail,
        latestSelectedDubRef = latestSelectedDub,
        latestSeasonRef = latestSeason,
        latestEpisodeRef = latestEpisode,
        subjectId = subjectId,
        detailPath = detailPath,
        curResources = resources,
        repository = repository,
        player = player,
        context = context,
        isBuffering = isBuffering,
        failedStreamUrls = failedStreamUrls,
        selectedDub = selectedDub,
        resources = unifiedResources,
        targetStartPositionMs = targetStartPositionMs,
        currentStreamUrl = currentStreamUrl,
        streamReloadToken = streamReloadToken,
        hasPlaybackError = hasPlaybackError,
        playbackErrorMessage = playbackErrorMessage,
        selectNextBestUntried = { it.selectNextBestUntried() }
    )
}
