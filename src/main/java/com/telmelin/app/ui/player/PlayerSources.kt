/*
 * Stream picks for the player: the detail fetch and the first-resolution choice that
 * loadAdaptivePlayerData makes, the next-best choice of the failover ladder, and the MediaItem
 * built for a URL, typed as HLS when the URL looks like a playlist or the caller hints at one.
 */
package com.telmelin.app.ui.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.repository.MovieRepository

/**
 * The detail for the page, or null when the request fails.
 */
internal suspend fun fetchDetail(
    repository: MovieRepository,
    detailPath: String,
    subjectId: String
): SubjectDetail? = try {
    repository.getDetail(detailPath, subjectId)
} catch (_: Exception) {
    null
}

/**
 * The quickest stream to start, as the details page picks it: 360p first, else the lowest
 * positive resolution, else the first. URLs that are blank or have already failed are skipped.
 */
internal fun selectFastestResolution(
    failedStreamUrls: List<String>,
    resources: List<StreamResource>
): StreamResource? {
    val candidates = resources.filter { it.url.isNotBlank() && it.url !in failedStreamUrls }
    return candidates.firstOrNull { it.resolution == 360 }
        ?: candidates.filter { (it.resolution ?: 0) > 0 }.minByOrNull { it.resolution ?: Int.MAX_VALUE }
        ?: candidates.firstOrNull()
}

/**
 * The best of the untried streams the failover ladder hands in: the highest resolution, or null
 * for an empty list.
 */
internal fun List<StreamResource>.selectNextBestUntried(): StreamResource? =
    maxByOrNull { it.resolution ?: 0 }

/**
 * A URL whose type Media3 cannot tell from its name is typed as HLS when preferHlsHint is set, as
 * live servers hand out playlists under any name; a file with a progressive media extension keeps
 * its own type.
 */
@OptIn(UnstableApi::class)
fun buildPlayableMediaItem(url: String, preferHlsHint: Boolean): MediaItem {
    val builder = MediaItem.Builder().setUri(url)
    val uri = Uri.parse(url)
    val inferred = Util.inferContentTypeForUriAndMimeType(uri, null)
    val extension = uri.lastPathSegment.orEmpty().substringAfterLast('.', "").lowercase()
    val isProgressiveFile = extension in listOf("mp4", "m4v", "mkv", "webm", "mov", "ts", "mp3", "aac")
    if (inferred == C.CONTENT_TYPE_HLS || (preferHlsHint && inferred == C.CONTENT_TYPE_OTHER && !isProgressiveFile)) {
        builder.setMimeType(MimeTypes.APPLICATION_M3U8)
    }
    return builder.build()
}
