/*
 * Looks for another playable server after stream failures, using failedStreamUrls as the shared
 * record of URLs already tried. When every URL in curResources has failed, it queries the
 * repository first for the detail's main subject and then for each other dub, keeping the first
 * list that holds an untried URL. On success it replaces resources, records the resume position,
 * sets the new URL and bumps the reload token. Otherwise it clears buffering and raises the
 * playback error state. Lookup failures are swallowed, so one bad request only moves the search on
 * to the next candidate; a cancelled search ends at once.
 */
package com.telmelin.app.ui.player

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.repository.MovieRepository

internal suspend fun searchAlternativeServer(
    latestDetailRef: State<SubjectDetail?>,
    latestSelectedDubRef: State<DubInfo?>,
    latestSeasonRef: State<Int>,
    latestEpisodeRef: State<Int>,
    subjectId: String,
    detailPath: String,
    curResources: List<StreamResource>,
    repository: MovieRepository,
    player: ExoPlayer,
    context: Context,
    isBuffering: MutableState<Boolean>,
    failedStreamUrls: SnapshotStateList<String>,
    selectedDub: MutableState<DubInfo?>,
    resources: MutableState<List<StreamResource>>,
    targetStartPositionMs: MutableState<Long?>,
    currentStreamUrl: MutableState<String>,
    streamReloadToken: MutableIntState,
    hasPlaybackError: MutableState<Boolean>,
    playbackErrorMessage: MutableState<String?>,
    selectNextBestUntried: (List<StreamResource>) -> StreamResource?
) {
    // Buffering stays on along the success path through the reload and is cleared here only when
    // no server is found.
    isBuffering.value = true

    val detail = latestDetailRef.value
    val currentDub = latestSelectedDubRef.value
    val season = latestSeasonRef.value
    val episode = latestEpisodeRef.value
    // The dub's non-blank id wins; a blank one falls to the detail id, or to subjectId if that is
    // empty. For example, dub id "" and detail id "m1" give "m1", and no dub gives subjectId.
    val currentSubjectId = currentDub?.subjectId?.ifBlank { detail?.subjectId?.ifEmpty { subjectId } }
        ?: subjectId
    // The path prefers the detail's path over the dub's, which is the reverse of the id order
    // above.
    val currentDetailPath = detail?.detailPath?.ifBlank { currentDub?.detailPath?.ifBlank { detailPath } }
        ?: detailPath

    var foundResources: List<StreamResource> = emptyList()
    // The alternative lookups below run only when every current URL is already in
    // failedStreamUrls.
    val currentHasUntried = curResources.any { !failedStreamUrls.contains(it.url) }

    // Try alternative main-language / default dub if current is tried out
    if (!currentHasUntried) {
        val mainSubjectId = detail?.subjectId
        // The main subject is queried only when it differs from the subject already in use.
        if (detail != null && !mainSubjectId.isNullOrBlank() && mainSubjectId != currentSubjectId) {
            // Exceptions are ignored, so a failed request falls through to the dub search.
            try {
                val mainPath = detail.detailPath?.takeIf { it.isNotBlank() } ?: currentDetailPath
                val res = repository.getStreamingResources(mainSubjectId, mainPath, season, episode)
                // A list whose URLs have all failed is discarded.
                if (res.any { !failedStreamUrls.contains(it.url) }) {
                    foundResources = res
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }

        // Try other dubs if we still don't have untried servers
        if (foundResources.none { !failedStreamUrls.contains(it.url) }) {
            // Dubs without an id, or with the current subject's id, are skipped.
            val otherDubs = detail?.dubs
                ?.filter { !it.subjectId.isNullOrBlank() && it.subjectId != currentSubjectId }
                ?: emptyList()
            for (dub in otherDubs) {
                try {
                    val path = dub.detailPath?.takeIf { it.isNotBlank() } ?: currentDetailPath
                    val res = repository.getStreamingResources(dub.subjectId, path, season, episode)
                    if (res.any { !failedStreamUrls.contains(it.url) }) {
                        // selectedDub changes only on a dub hit; a hit on the main subject leaves
                        // it as it was.
                        selectedDub.value = dub
                        foundResources = res
                        break
                    }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
            }
        }
    }

    // Blank URLs are dropped too; for example, ["", "a", "b"] with "a" failed leaves ["b"].
    val validResources = foundResources.filter { it.url.isNotBlank() && !failedStreamUrls.contains(it.url) }
    if (validResources.isNotEmpty()) {
        // resources receives the full list, including failed and blank entries, while the choice
        // is made only from the valid subset.
        resources.value = foundResources
        // If the selector returns null, the first valid entry is used.
        val nextSource = selectNextBestUntried(validResources) ?: validResources.first()
        // The new stream resumes at the current position, clamped to zero or more.
        targetStartPositionMs.value = player.currentPosition.coerceAtLeast(0L)
        Toast.makeText(
            context,
            "Alternative server found: ${nextSource.displayResolution}...",
            Toast.LENGTH_SHORT
        ).show()
        currentStreamUrl.value = nextSource.url
        // Incrementing the token marks a reload even when the chosen URL equals the previous
        // currentStreamUrl.
        streamReloadToken.intValue++
    } else {
        isBuffering.value = false
        hasPlaybackError.value = true
        playbackErrorMessage.value = "All stream servers failed to connect. Please try another video or check your connection."
    }
}
