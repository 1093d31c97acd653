/*
 * Loads the streams and details for the player, writing each result into Compose state as it
 * arrives. The resource and detail fetches start together, and resources are awaited first so a
 * playable URL can be set before the detail lands. A dub is then chosen and, if it has its own
 * subjectId, its detail replaces the original and may move the season and episode. Resources are
 * resolved again when none were found or the chosen dub is not the original.
 */
package com.telmelin.app.ui.player

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telmelin.app.data.local.RecentHistoryManager
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.repository.MovieRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Only the dub detail fetch is wrapped in try, so failures from the two async blocks or from
 * getStreamingResources reach the caller.
 */
internal suspend fun CoroutineScope.loadAdaptivePlayerData(
    failedStreamUrls: SnapshotStateList<String>,
    context: Context,
    subjectId: String,
    detailPath: String,
    initialDubSubjectId: String,
    initialDubLanguage: String,
    repository: MovieRepository,
    streamSubjectId: String,
    currentSeasonNumState: MutableIntState,
    currentEpisodeNumState: MutableIntState,
    resourcesState: MutableState<List<StreamResource>>,
    currentStreamUrlState: MutableState<String>,
    detailState: MutableState<SubjectDetail?>,
    selectedDubState: MutableState<DubInfo?>,
) {
    // In parallel: the fast path fetches the resources and the details
    val resDeferred = async {
        loadStreamingResources(repository, streamSubjectId, detailPath, currentSeasonNumState, currentEpisodeNumState)
    }

    val detailDeferred = async {
        fetchDetail(repository, detailPath, subjectId)
    }

    // The resources reach the UI first
    val fastResources = resDeferred.await()
    if (fastResources.isNotEmpty()) {
        resourcesState.value = fastResources
        // The URL is replaced only when it is blank or already marked failed, so a working stream
        // is not switched under the user.
        if (currentStreamUrlState.value.isBlank() ||
            currentStreamUrlState.value in failedStreamUrls
        ) {
            // A null pick or a blank URL leaves the current URL as it was.
            selectFastestResolution(
                failedStreamUrls,
                fastResources
            )?.let { best -> if (best.url.isNotBlank()) currentStreamUrlState.value = best.url }
        }
    }

    // Then the details
    val fullDetail = detailDeferred.await()
    // Written even when null, which clears any earlier detail.
    detailState.value = fullDetail

    // Pick the dub
    if (selectedDubState.value == null) {
        val historyItem = RecentHistoryManager.getHistoryForSubject(context, subjectId, detailPath)
        // A non-blank argument wins over history, and with no history entry the preference is
        // empty and matches nothing.
        val preferredDubSubjectId = initialDubSubjectId.ifBlank { historyItem?.dubSubjectId ?: "" }
        val preferredDubLanguage = initialDubLanguage.ifBlank {
            // Falls back to the history dub name when the history language is null.
            historyItem?.dubLanguage ?: historyItem?.dubName.orEmpty()
        }
        // A dub matches by subjectId or by case-insensitive language, name or lanName, so a
        // preference of en matches a dub named EN. Without a match, the dub flagged original is
        // taken, then the first dub, and null if there are no dubs.
        selectedDubState.value =
            fullDetail?.dubs?.firstOrNull { dub ->
                (preferredDubSubjectId.isNotBlank() && dub.subjectId == preferredDubSubjectId) ||
                    (preferredDubLanguage.isNotBlank() && (
                        dub.language.equals(preferredDubLanguage, ignoreCase = true) ||
                            dub.name.equals(preferredDubLanguage, ignoreCase = true) ||
                            dub.lanName.equals(preferredDubLanguage, ignoreCase = true)
                    ))
            }
                ?: fullDetail?.dubs?.firstOrNull { it.original == true }
                    ?: fullDetail?.dubs?.firstOrNull()
    }

    // When the chosen dub's subjectId differs from the current details' subjectId,
    // fetch that dub's details
    val currentDub = selectedDubState.value
    // A null fullDetail also counts as a different subjectId here.
    if (currentDub?.subjectId != null && currentDub.subjectId!!.isNotBlank() &&
        selectedDubState.value?.subjectId != fullDetail?.subjectId
    ) {
        try {
            val dubDetail = repository.getDetail(
                detailPath = selectedDubState.value?.detailPath?.ifBlank {
                    // A blank dub detailPath falls back to the page path only when the dub
                    // subjectId equals the argument, otherwise an empty path is sent.
                    if (selectedDubState.value?.subjectId == subjectId) detailPath else ""
                } ?: "",
                subjectId = selectedDubState.value?.subjectId ?: ""
            )
            if (dubDetail != null) {
                // Replace with the dub's details; when they have no dub list, keep the original details' list
                detailState.value = dubDetail.copy(
                    dubs = if (!dubDetail.dubs.isNullOrEmpty()) dubDetail.dubs else fullDetail?.dubs
                )

                // Align the current season and episode with the dub details' seasons and episodes
                val seasons = dubDetail.seasons?.filter { it.episodes.isNotEmpty() } ?: emptyList()
                if (seasons.isNotEmpty()) {
                    // With current season 3 and dub seasons 1 and 2, the season moves to 1.
                    val targetSeason = seasons.firstOrNull { it.seasonNumber == currentSeasonNumState.intValue }
                        ?: seasons.first()
                    currentSeasonNumState.intValue = targetSeason.seasonNumber
                    // The episode resets to the season's first only when the current number is not
                    // in that season.
                    if (targetSeason.episodes.none { it.episodeNumber == currentEpisodeNumState.intValue }) {
                        currentEpisodeNumState.intValue = targetSeason.episodes.firstOrNull()?.episodeNumber ?: 1
                    }
                }
            }
        } catch (e: Exception) {
            // A failed dub details fetch is ignored; the original details stay usable
        }
    }

    // Resolve the resources again when they are empty, or when the chosen non-original dub's subjectId differs from the original
    val selectedDub = selectedDubState.value
    // A non-original dub with its own subjectId forces this pass, because the fast resources were
    // fetched before any dub was chosen.
    val needsFullResolve = resourcesState.value.isEmpty() ||
        (selectedDub != null && selectedDub.original != true &&
            !selectedDub.subjectId.isNullOrBlank() && selectedDub.subjectId != subjectId)
    if (needsFullResolve) {
        // For a chosen dub whose subjectId != the original, resolve with the new subjectId
        val resolved = repository.getStreamingResources(
            subjectId = selectedDubState.value?.subjectId?.ifBlank {
                // A null dub or null detail falls straight to the argument.
                detailState.value?.subjectId?.ifEmpty { subjectId }
            } ?: subjectId,
            detailPath = detailState.value?.detailPath?.ifBlank {
                // Prefers the detail's own path, then the dub's, then the argument.
                selectedDubState.value?.detailPath?.ifBlank { detailPath }
            } ?: detailPath,
            season = currentSeasonNumState.intValue,
            episode = currentEpisodeNumState.intValue
        )
        // An empty result keeps the resources and URL set earlier.
        if (resolved.isNotEmpty()) {
            resourcesState.value = resolved
            // A URL the fast path took from another subject's streams gives way to the dub's own.
            if (currentStreamUrlState.value.isBlank() ||
                currentStreamUrlState.value in failedStreamUrls ||
                (fastResources.any { it.url == currentStreamUrlState.value } && resolved.none { it.url == currentStreamUrlState.value })
            ) {
                selectFastestResolution(
                    failedStreamUrls,
                    resolved
                )?.let { best -> if (best.url.isNotBlank()) currentStreamUrlState.value = best.url }
            }
        }
    }
}
