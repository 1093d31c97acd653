/*
 * Moves a series to another episode: the next one when an episode ends or the next-episode button
 * is pressed, or the one picked in the season menu and episode strip. The finished episode's
 * progress is saved first, then the season, episode and title change at once and the streams of
 * the new episode are fetched for the selected dub; setting the fastest of them as the current URL
 * makes the player screen load it.
 */
package com.telmelin.app.ui.player

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import com.telmelin.app.data.local.RecentHistoryManager
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.repository.MovieRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The episode after the given one: the next listed episode of the same season, else the first
 * episode of the next season that has episodes, else null.
 */
internal fun nextEpisodeOf(detail: SubjectDetail?, season: Int, episode: Int): Pair<Int, Int>? {
    val seasons = detail?.seasons?.filter { it.episodes.isNotEmpty() } ?: return null
    val seasonIndex = seasons.indexOfFirst { it.seasonNumber == season }
    if (seasonIndex < 0) return null
    val episodes = seasons[seasonIndex].episodes
    val episodeIndex = episodes.indexOfFirst { it.episodeNumber == episode }
    episodes.getOrNull(episodeIndex + 1)?.let { return season to it.episodeNumber }
    return seasons.getOrNull(seasonIndex + 1)?.let { it.seasonNumber to it.episodes.first().episodeNumber }
}

internal fun playNextEpisode(
    detail: MutableState<SubjectDetail?>,
    currentSeasonNum: MutableIntState,
    currentEpisodeNum: MutableIntState,
    context: Context,
    subjectId: String,
    detailPath: String,
    failedStreamUrls: SnapshotStateList<String>,
    scope: CoroutineScope,
    exoPlayer: MutableState<ExoPlayer?>,
    initialCoverUrl: String?,
    currentVideoTitle: MutableState<String>,
    currentStreamUrl: MutableState<String>,
    selectedDub: MutableState<DubInfo?>,
    targetStartPositionMs: MutableState<Long?>,
    pendingSeekMs: MutableState<Long>,
    hasPlaybackError: MutableState<Boolean>,
    playbackErrorMessage: MutableState<String?>,
    isBuffering: MutableState<Boolean>,
    repository: MovieRepository,
    initialVideoTitle: String,
    resources: MutableState<List<StreamResource>>
) {
    val (season, episode) = nextEpisodeOf(detail.value, currentSeasonNum.intValue, currentEpisodeNum.intValue) ?: return
    // The finished episode is recorded before the numbers move on, as leaving the player would.
    val player = exoPlayer.value
    if (player != null && player.duration > 0) {
        val dub = selectedDub.value
        RecentHistoryManager.saveProgress(
            context, subjectId, detailPath, currentVideoTitle.value,
            detail.value?.coverUrl ?: initialCoverUrl ?: "", currentStreamUrl.value,
            player.currentPosition, player.duration, detail.value?.subjectType ?: 2,
            currentSeasonNum.intValue, currentEpisodeNum.intValue,
            dub?.language, dub?.subjectId, dub?.detailPath, dub?.name
        )
    }
    switchToEpisode(
        season, episode, detail, currentSeasonNum, currentEpisodeNum, subjectId, detailPath,
        failedStreamUrls, scope, currentVideoTitle, currentStreamUrl, selectedDub,
        targetStartPositionMs, pendingSeekMs, hasPlaybackError, playbackErrorMessage, isBuffering,
        repository, initialVideoTitle, resources
    )
}

/**
 * Starts the given episode from its beginning, with the streams of the selected dub (the page's
 * own ids when the dub has none).
 */
internal fun switchToEpisode(
    season: Int,
    episode: Int,
    detail: MutableState<SubjectDetail?>,
    currentSeasonNum: MutableIntState,
    currentEpisodeNum: MutableIntState,
    subjectId: String,
    detailPath: String,
    failedStreamUrls: SnapshotStateList<String>,
    scope: CoroutineScope,
    currentVideoTitle: MutableState<String>,
    currentStreamUrl: MutableState<String>,
    selectedDub: MutableState<DubInfo?>,
    targetStartPositionMs: MutableState<Long?>,
    pendingSeekMs: MutableState<Long>,
    hasPlaybackError: MutableState<Boolean>,
    playbackErrorMessage: MutableState<String?>,
    isBuffering: MutableState<Boolean>,
    repository: MovieRepository,
    initialVideoTitle: String,
    resources: MutableState<List<StreamResource>>
) {
    currentSeasonNum.intValue = season
    currentEpisodeNum.intValue = episode
    currentVideoTitle.value = "${detail.value?.title?.ifBlank { null } ?: initialVideoTitle} - S${season}E${episode}"
    targetStartPositionMs.value = null
    pendingSeekMs.value = 0L
    hasPlaybackError.value = false
    playbackErrorMessage.value = null
    isBuffering.value = true
    scope.launch {
        val dub = selectedDub.value
        val list = loadStreamingResources(
            repository,
            dub?.subjectId?.ifBlank { null } ?: subjectId,
            dub?.detailPath?.ifBlank { null } ?: detailPath,
            currentSeasonNum,
            currentEpisodeNum
        )
        val best = selectFastestResolution(failedStreamUrls, list)
        if (best != null) {
            resources.value = list
            currentStreamUrl.value = best.url
        } else {
            isBuffering.value = false
            hasPlaybackError.value = true
            playbackErrorMessage.value = "No stream is available for S${season}E${episode}."
        }
    }
}
