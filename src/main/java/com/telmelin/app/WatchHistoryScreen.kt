/*
 * Watch History: every entry RecentHistoryManager keeps, newest first, with its cover, title,
 * season/episode badge and watched share. Tapping a row opens its details; the delete button
 * removes that title, and Clear all empties the history.
 */
package com.telmelin.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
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
import com.telmelin.app.data.local.RecentHistoryManager
import com.telmelin.app.ui.components.ListStatus
import com.telmelin.app.ui.home.HistoryItemKey
import com.telmelin.app.ui.theme.AccentCyan
import com.telmelin.app.ui.theme.BgCard
import com.telmelin.app.ui.theme.TextMuted
import com.telmelin.app.ui.theme.TextPrimary

/**
 * Shows the history read once into local state; the store is not observed, so each change made
 * here through RecentHistoryManager is followed by reassigning history.value, and that
 * reassignment is what recomposes the list. onNavigate receives a path and a subjectId for the
 * tapped entry.
 */
@Composable
fun WatchHistoryScreen(onNavigate: (path: String, subjectId: String) -> Unit) {
    val context = LocalContext.current
    // remember keeps the first read for as long as the screen stays in composition, so history
    // written elsewhere meanwhile appears only after the screen is composed afresh.
    val history = remember { mutableStateOf(RecentHistoryManager.getRecentHistory(context)) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 6.dp, top = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Watch History",
                color = TextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.weight(1f)
            )
            // The Clear all button only appears when there is something to clear, and it
            // disappears as soon as the list becomes empty.
            if (history.value.isNotEmpty()) {
                // Storage is cleared first, then the local list is set to empty directly rather
                // than read back, since a cleared history is known to hold nothing.
                TextButton(onClick = {
                    RecentHistoryManager.clearHistory(context)
                    history.value = emptyList()
                }) {
                    Text("Clear all", color = AccentCyan, fontSize = 12.sp)
                }
            }
        }
        // This branch is also reached after Clear all or after deleting the last row, because both
        // paths assign a new value to history.
        if (history.value.isEmpty()) {
            ListStatus("Nothing watched yet. Titles you play show up here.")
        } else {
            LazyColumn(
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Rows are keyed by HistoryItemKey, and LazyColumn requires these keys to be
                // unique within the list. A tap passes detailPath as the path, or subjectId when
                // detailPath is empty. For example, detailPath "" with subjectId "42" calls
                // onNavigate("42", "42").
                itemsIndexed(history.value, key = HistoryItemKey) { _, item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(BgCard)
                            .clickable { onNavigate(item.detailPath.ifEmpty { item.subjectId }, item.subjectId) }
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The cover is loaded from coverUrl and cropped to fill a fixed 54 by 78
                        // dp frame, so every row has the same height whatever the image's shape.
                        AsyncImage(
                            model = item.coverUrl,
                            contentDescription = item.title,
                            modifier = Modifier
                                .width(54.dp)
                                .height(78.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        // weight(1f) gives the text column all the width left over, which keeps
                        // the delete button at the row's end even when the title runs to two
                        // lines.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = item.title,
                                color = TextPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The badge line is skipped when empty, so such rows show only the
                            // title and the watched share.
                            if (item.episodeBadge.isNotEmpty()) {
                                Text(text = item.episodeBadge, color = AccentCyan, fontSize = 11.sp)
                            }
                            // progressPercent is shown exactly as stored, with no rounding or
                            // clamping here.
                            Text(text = "${item.progressPercent}% watched", color = TextMuted, fontSize = 11.sp)
                        }
                        // The entry is removed by its subjectId together with its streamUrl, then
                        // the whole list is read back instead of being filtered locally, so the
                        // rows shown match exactly what the manager kept.
                        IconButton(onClick = {
                            RecentHistoryManager.removeHistoryItem(context, item.subjectId, item.streamUrl)
                            history.value = RecentHistoryManager.getRecentHistory(context)
                        }) {
                            // The description names the title, so a screen reader can tell apart
                            // the delete buttons of different rows.
                            Icon(
                                Icons.Default.Delete,
                                contentDescription = "Remove ${item.title}",
                                modifier = Modifier.size(20.dp),
                                tint = TextMuted
                            )
                        }
                    }
                }
            }
        }
    }
}
