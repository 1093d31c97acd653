/*
 * The Downloads tab: lists MediaDownloadManager's queue with each item's title, episode, quality,
 * progress, size and status, and lets the user pause, resume or delete it. A finished item plays
 * offline through onPlayItem; tapping a row's cover or title opens the title's details through
 * onOpenDetails(detailPath, subjectId). The header shows the free space on the device.
 */
package com.telmelin.app.ui.downloads

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telmelin.app.data.local.DownloadItem
import com.telmelin.app.data.local.DownloadStatus
import com.telmelin.app.data.local.MediaDownloadManager
import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.bgCard
import com.telmelin.app.ui.theme.bgDark
import com.telmelin.app.ui.theme.textMuted
import com.telmelin.app.ui.theme.textPrimary
import com.telmelin.app.ui.theme.textSecondary

/**
 * The rows' callbacks pass only the item's downloadId and the screen's context to
 * MediaDownloadManager, so pause, resume and delete act on whatever the manager holds for that id
 * now. onPlayItem and onOpenDetails instead receive values from the item as it was at the last
 * recomposition.
 */
@Composable
fun DownloadsScreen(
    onPlayItem: (DownloadItem) -> Unit,
    onOpenDetails: (detailPath: String, subjectId: String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // collectAsState() with no initial value only exists for a StateFlow, so the first frame
    // already shows the manager's current queue, and each new value recomposes the whole list.
    val downloads by MediaDownloadManager.downloadsFlow.collectAsState()
    // Loads the stored queue and reconciles it with the files and live jobs on entry.
    LaunchedEffect(Unit) { MediaDownloadManager.refreshDownloadStatuses(context) }
    // The free-space text is recomputed only when the number of downloads changes, not on every
    // progress update. For example, a file growing from 10% to 90% keeps the old figure; adding or
    // deleting an item refreshes it.
    val freeSpace = remember(downloads.size) { MediaDownloadManager.getAvailableStorageFormatted() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(bgDark)
            .statusBarsPadding()
    ) {
        // SpaceBetween puts the heading at the left edge and the free-space text at the right
        // edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Downloads", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(freeSpace, color = textMuted, fontSize = 12.sp)
        }
        // An empty queue replaces the list with one message centred in the space below the header.
        if (downloads.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No downloads yet.", color = textMuted)
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The list is sorted again on each recomposition, newest addedTime first; items
                // with equal times keep their queue order because the sort is stable. Keys must be
                // unique, since LazyColumn throws on a duplicate downloadId, and they let each row
                // keep its place while the order changes.
                items(downloads.sortedByDescending { it.addedTime }, key = { it.downloadId }) { item ->
                    DownloadRow(
                        item = item,
                        onPlay = { onPlayItem(item) },
                        onOpenDetails = { onOpenDetails(item.detailPath, item.subjectId) },
                        onPause = { MediaDownloadManager.pauseDownload(context, item.downloadId) },
                        onResume = { MediaDownloadManager.resumeDownload(context, item.downloadId) },
                        onDelete = { MediaDownloadManager.deleteDownload(context, item.downloadId) }
                    )
                }
            }
        }
    }
}

// One queue entry: cover, texts and progress, then the action buttons its status allows.
@Composable
private fun DownloadRow(
    item: DownloadItem,
    onPlay: () -> Unit,
    onOpenDetails: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onDelete: () -> Unit
) {
    Surface(shape = RoundedCornerShape(12.dp), color = bgCard, modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The clip comes before clickable, so the touch ripple stays inside the rounded
            // corners. This cover and the title both lead to the details screen.
            AsyncImage(
                model = item.coverUrl,
                contentDescription = item.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(width = 64.dp, height = 90.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onOpenDetails)
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the texts only the width left after the cover and the buttons. Long
            // titles are cut with an ellipsis instead of pushing the buttons off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    item.title,
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.clickable(onClick = onOpenDetails)
                )
                // For a movie the episode part is empty, and the blank filter below drops it.
                val episode = if (item.isSeries) "S${item.seasonNum} E${item.episodeNum}" else ""
                // Blank parts are removed before joining, so no separator is ever doubled. For
                // example, a series item in season 1, episode 3 with quality "720P" and size "350
                // MB" reads "S1 E3 • 720P • 350 MB", while a movie with a blank quality shows just
                // its size.
                Text(
                    listOf(episode, item.quality, item.getFormattedSize()).filter { it.isNotBlank() }.joinToString(" • "),
                    color = textSecondary,
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(6.dp))
                // The bar is shown for every status except COMPLETED, including PENDING, PAUSED
                // and FAILED.
                if (item.status != DownloadStatus.COMPLETED) {
                    // The lambda form reads the progress when the bar is drawn. A percent of 45
                    // fills the bar to 0.45.
                    LinearProgressIndicator(
                        progress = { item.getProgressPercent() / 100f },
                        color = accentEmerald,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(4.dp))
                }
                // As an expression, this when must cover every DownloadStatus. A new status added
                // to the enum stops compiling here until it gets a label.
                Text(
                    when (item.status) {
                        DownloadStatus.PENDING -> "Waiting"
                        DownloadStatus.DOWNLOADING -> "Downloading ${item.getProgressPercent()}%"
                        DownloadStatus.PAUSED -> "Paused ${item.getProgressPercent()}%"
                        DownloadStatus.COMPLETED -> "Downloaded"
                        DownloadStatus.FAILED -> "Download failed"
                    },
                    color = if (item.status == DownloadStatus.FAILED) androidx.compose.ui.graphics.Color(0xFFEF4444) else textMuted,
                    fontSize = 12.sp
                )
            }
            // Each status maps to one action. COMPLETED plays, PENDING and DOWNLOADING pause, and
            // PAUSED and FAILED resume, so a failed item is retried through resumeDownload.
            when (item.status) {
                DownloadStatus.COMPLETED -> IconButton(onClick = onPlay) {
                    Icon(Icons.Default.PlayArrow, contentDescription = "Play", tint = accentEmerald)
                }
                DownloadStatus.PENDING, DownloadStatus.DOWNLOADING -> IconButton(onClick = onPause) {
                    Icon(Icons.Default.Pause, contentDescription = "Pause", tint = textPrimary)
                }
                DownloadStatus.PAUSED, DownloadStatus.FAILED -> IconButton(onClick = onResume) {
                    Icon(Icons.Default.Refresh, contentDescription = "Resume", tint = textPrimary)
                }
            }
            // Delete is offered for every status, including an item that is still downloading.
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "Delete", tint = textMuted)
            }
        }
    }
}
