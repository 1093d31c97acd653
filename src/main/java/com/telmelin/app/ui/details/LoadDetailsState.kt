/*
 * Loads a subject's details and streaming resources into Compose state holders, resuming from
 * saved watch history where possible. It reads the saved history first, then runs the detail fetch
 * and a first resource fetch in parallel for the history's season and episode, defaulting to 1.
 * Once details arrive it picks the dub, season and episode, and clears isLoading. It then awaits
 * the resources, retries once with the selected dub's identifiers if the list is empty, and clears
 * isResourcesLoading last.
 */
package com.telmelin.app.ui.details

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.telmelin.app.data.local.RecentHistoryManager
import com.telmelin.app.data.local.WatchHistoryItem
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.repository.MovieRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadDetailsState(
    context: Context,
    subjectId: String,
    detailPath: String,
    repository: MovieRepository,
    savedHistory: MutableState<WatchHistoryItem?>,
    detail: MutableState<SubjectDetail?>,
    selectedDub: MutableState<DubInfo?>,
    selectedSeasonIndex: MutableState<Int>,
    selectedEpisodeNumber: MutableIntState,
    isLoading: MutableState<Boolean>,
    resources: MutableState<List<StreamResource>>,
    isResourcesLoading: MutableState<Boolean>
) {
    val history = RecentHistoryManager.getHistoryForSubject(context, subjectId, detailPath)
    savedHistory.value = history

    // When both ids are blank, no early resource fetch starts, so the empty-list retry below
    // always runs.
    val effectiveId = subjectId.ifBlank { detailPath }
    val detailDeferred = async { repository.getDetail(detailPath, subjectId) }
    val targetSeason = history?.seasonNum ?: 1
    val targetEpisode = history?.episodeNum ?: 1
    val resourcesDeferred = if (effectiveId.isNotBlank()) {
        async { repository.getStreamingResources(effectiveId, detailPath, targetSeason, targetEpisode) }
    } else null

    val loadedDetail = detailDeferred.await()
    detail.value = loadedDetail

    // Try to auto-select the previously watched dub
    var targetDubToResume: DubInfo? = null
    if (history != null && loadedDetail != null) {
        targetDubToResume = loadedDetail.dubs?.find { dub ->
            (!history.dubSubjectId.isNullOrBlank() && dub.subjectId == history.dubSubjectId) ||
            (!history.dubDetailPath.isNullOrBlank() && dub.detailPath == history.dubDetailPath) ||
            (!history.dubLanguage.isNullOrBlank() && dub.language.equals(history.dubLanguage, ignoreCase = true)) ||
            (!history.dubName.isNullOrBlank() && dub.name.equals(history.dubName, ignoreCase = true))
        }
    }

    // Fallback if no history match was found
    selectedDub.value = targetDubToResume
        ?: loadedDetail?.dubs?.find { it.original == true }
        ?: loadedDetail?.dubs?.firstOrNull()

    // Update season and episode progress if resuming a TV show
    if (history != null && loadedDetail?.subjectType == 2) {
        // History stores 1-based seasons while the index is 0-based, so season 3 becomes index 2,
        // and season 0 is clamped to 0.
        selectedSeasonIndex.value = (history.seasonNum - 1).coerceAtLeast(0)
        selectedEpisodeNumber.value = history.episodeNum
    }

    // Cleared before awaiting resources, so details can show while sources are still loading.
    isLoading.value = false

    // Load sources and fallback if needed
    var streamingList = resourcesDeferred?.await() ?: emptyList()
    if (streamingList.isEmpty()) {
        val activeDub = selectedDub.value
        // The dub's id wins unless blank, then the loaded detail's, then the passed subjectId; a
        // null dub or null dub id goes straight to subjectId.
        val finalSubjectId = activeDub?.subjectId?.ifBlank { loadedDetail?.subjectId?.ifEmpty { subjectId } } ?: subjectId
        val finalDetailPath = activeDub?.detailPath?.ifBlank { loadedDetail?.detailPath?.ifEmpty { detailPath } } ?: detailPath
        streamingList = repository.getStreamingResources(finalSubjectId, finalDetailPath, targetSeason, targetEpisode)
    }

    resources.value = streamingList
    isResourcesLoading.value = false
}
