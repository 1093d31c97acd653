/*
 * The download sheet the player opens from its details panel, as the details page does: a series
 * gets the per-season sheet, anything else the quality sheet of the streams loaded for the player,
 * whose single download goes through the download_single sponsor gate first when that placement
 * is on.
 */
package com.telmelin.app.ui.player

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.telmelin.app.data.local.MediaDownloadManager
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.ui.components.SponsorSupportDialog
import com.telmelin.app.ui.details.DownloadQualityBottomSheet
import com.telmelin.app.ui.details.SeriesDownloadBottomSheet
import com.telmelin.app.ui.sponsor.SponsorWebViewActivity
import com.telmelin.app.util.SponsorAdManager

/**
 * Only one thing is shown at a time, in this order: a pending resource shows the sponsor dialog,
 * else a series (subjectType 2) gets the per-season sheet, else the quality sheet of the loaded
 * streams.
 */
@Composable
fun PlayerDownloadSheet(
    detail: SubjectDetail?,
    resources: List<StreamResource>,
    season: Int,
    dub: DubInfo?,
    repository: MovieRepository,
    subjectId: String,
    detailPath: String,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val title = detail?.title ?: ""
    // The resource waiting for the sponsor page to finish.
    var pendingResource by remember { mutableStateOf<StreamResource?>(null) }
    // The ids fall back to the page's own subjectId and detailPath when detail is null or its ids
    // are empty. A result of -1 from startDownload is treated as failure, and the toast reports
    // either outcome.
    val startDownload: (StreamResource) -> Unit = { res ->
        val downloadId = MediaDownloadManager.startDownload(
            context = context,
            subjectId = detail?.subjectId?.ifEmpty { subjectId } ?: subjectId,
            detailPath = detail?.detailPath?.ifEmpty { detailPath } ?: detailPath,
            title = title,
            coverUrl = detail?.coverUrl ?: "",
            quality = res.displayResolution,
            downloadUrl = res.url
        )
        val message = if (downloadId != -1L) "Downloading ${res.displayResolution} $title" else "Failed to start download."
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
    // On a result other than RESULT_OK, pendingResource stays set, so the sponsor dialog stays up
    // and the user can try again or cancel.
    val sponsorLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // Only a finished sponsor page starts the download.
        if (result.resultCode == Activity.RESULT_OK) {
            pendingResource?.let(startDownload)
            // Clearing the resource after the download starts keeps the dialog from appearing
            // again on the next recomposition.
            pendingResource = null
            onDismiss()
        }
    }

    // The delegated var is copied to a local so the null check smart-casts it for the dialog
    // below.
    val pending = pendingResource
    if (pending != null) {
        SponsorSupportDialog(
            videoTitle = "$title (${pending.displayResolution})",
            onSupportClick = {
                sponsorLauncher.launch(Intent(context, SponsorWebViewActivity::class.java).apply {
                    // The sponsor page opens at the URL configured for the download_single
                    // placement.
                    putExtra("EXTRA_TARGET_URL", SponsorAdManager.getPlacementUrl("download_single"))
                    putExtra("EXTRA_IS_DOWNLOAD_AD", true)
                })
            },
            onCancel = {
                pendingResource = null
                onDismiss()
            }
        )
    } else if (detail != null && detail.subjectType == 2) {
        // The series sheet receives the repository, season and dub rather than the player's stream
        // list.
        SeriesDownloadBottomSheet(detail, repository, season, dub, onDismiss)
    } else {
        DownloadQualityBottomSheet(resources, title, onDismiss) { res ->
            if (SponsorAdManager.isPlacementEnabled("download_single")) {
                // Setting the resource swaps this sheet for the sponsor dialog on the next
                // recomposition. onDismiss is not called yet, so the flow stays open until the
                // sponsor step ends.
                pendingResource = res
            } else {
                // With the placement off, the download starts at once and the sheet closes.
                startDownload(res)
                onDismiss()
            }
        }
    }
}
