/*
 * Fetches streaming resources for the season and episode held in two Compose int states, returning
 * an empty list if the repository call throws.
 */
package com.telmelin.app.ui.player

import androidx.compose.runtime.MutableIntState
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.repository.MovieRepository

/**
 * Loads streaming sources for the current season and episode, defaulting to empty on failure.
 */
suspend fun loadStreamingResources(
    repository: MovieRepository,
    subjectId: String,
    detailPath: String,
    currentSeasonNum: MutableIntState,
    currentEpisodeNum: MutableIntState
): List<StreamResource> = try {
    // Both state values are read once, when the call starts.
    repository.getStreamingResources(
        subjectId,
        detailPath,
        currentSeasonNum.intValue,
        currentEpisodeNum.intValue
    )
} catch (_: Exception) {
    // Callers cannot tell a failed fetch from one that found no sources.
    emptyList()
}
