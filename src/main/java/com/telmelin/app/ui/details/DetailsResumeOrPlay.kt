/*
 * Click handler for the main play action that picks the season, episode and start position to hand
 * to playBestContent, forwarding every other argument unchanged. With a saved resume point it
 * passes the resume target; otherwise it starts from the first listed episode at position 0. The
 * MutableState holders are passed as they are, so playBestContent receives the same state objects
 * the screen holds.
 */
package com.telmelin.app.ui.details

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telmelin.app.data.local.WatchHistoryItem
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.repository.MovieRepository
import kotlinx.coroutines.CoroutineScope

internal class DetailsResumeOrPlay(
    private val hasResume: Boolean,
    private val resumeTargetSeason: Int,
    private val resumeTargetEpisode: Int,
    private val resumeTargetPos: Long,
    private val scope: CoroutineScope,
    private val resources: MutableState<List<StreamResource>>,
    private val savedHistory: MutableState<WatchHistoryItem?>,
    private val onPlayClick: (url: String, title: String, coverUrl: String, season: Int, episode: Int, startPos: Long, language: String?, dubSubjectId: String?, dubDetailPath: String?, serverName: String?) -> Unit,
    private val context: Context,
    private val detail: MutableState<SubjectDetail?>,
    private val selectedDub: MutableState<DubInfo?>,
    private val isResolvingStream: MutableState<Boolean>,
    private val repository: MovieRepository,
    private val detailPath: String,
    private val subjectId: String,
) : (() -> Unit) {
    override fun invoke() {
        if (hasResume) {
            playBestContent(scope,
                resources,
                savedHistory,
                onPlayClick,
                context,
                detail,
                selectedDub,
                isResolvingStream,
                repository,
                detailPath,
                subjectId,
                resumeTargetSeason,
                resumeTargetEpisode,
                resumeTargetPos)
        } else {
            // Falls back to season 1 when detail is null, has no seasons, or the list is empty;
            // for example, seasons numbered 3 and 4 give season = 3.
            val season = detail.value?.seasons?.firstOrNull()?.seasonNumber ?: 1
            // Takes the first episode of that first season, defaulting to 1, so a subject with no
            // seasons plays as season 1, episode 1 from 0 ms.
            val episode = detail.value?.seasons?.firstOrNull()?.episodes?.firstOrNull()?.episodeNumber
                ?: 1
            playBestContent(scope,
                resources,
                savedHistory,
                onPlayClick,
                context,
                detail,
                selectedDub,
                isResolvingStream,
                repository,
                detailPath,
                subjectId,
                season,
                episode,
                0L)
        }
    }
}
