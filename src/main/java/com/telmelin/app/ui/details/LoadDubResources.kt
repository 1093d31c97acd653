/*
 * Reloads the quality list for the selected season and episode from one dub's subject id and
 * detail path, raising isResourcesLoading while the request runs. The list is stored even when
 * empty, so Play then resolves sources afresh, and an empty list also shows a toast.
 */
package com.telmelin.app.ui.details

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.repository.MovieRepository

/**
 * selectedSeasonIndex indexes the detail's seasons that have episodes, as on the details screen.
 * A null dub (a title without dubs) only names no language in the toast.
 */
suspend fun loadDubResources(
    repository: MovieRepository,
    subjectId: String,
    detailPath: String,
    context: Context,
    dub: DubInfo?,
    isResourcesLoading: MutableState<Boolean>,
    detail: MutableState<SubjectDetail?>,
    selectedSeasonIndex: MutableState<Int>,
    selectedEpisodeNumber: MutableIntState,
    resources: MutableState<List<StreamResource>>
) {
    isResourcesLoading.value = true
    try {
        val season = detail.value?.seasons
            ?.filter { it.episodes.isNotEmpty() }
            ?.getOrNull(selectedSeasonIndex.value)
            ?.seasonNumber ?: 1
        val result = repository.getStreamingResources(subjectId, detailPath, season, selectedEpisodeNumber.intValue)
        resources.value = result
        if (result.isEmpty()) {
            Toast.makeText(context, "No streams found for ${dub?.lanName ?: "this title"}.", Toast.LENGTH_SHORT).show()
        }
    } finally {
        isResourcesLoading.value = false
    }
}
