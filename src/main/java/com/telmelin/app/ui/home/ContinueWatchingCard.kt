/*
 * Draws one Continue Watching tile: the saved cover with a round play button over it, the
 * watched share as a thin bar along the poster's bottom, the title and the season/episode or dub
 * badge beneath. Tapping the tile runs onClick; the play button runs onPlay.
 */
package com.telmelin.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telmelin.app.data.local.WatchHistoryItem
import com.telmelin.app.ui.theme.AccentCyan
import com.telmelin.app.ui.theme.AccentEmerald
import com.telmelin.app.ui.theme.BgCard
import com.telmelin.app.ui.theme.TextMuted
import com.telmelin.app.ui.theme.TextPrimary

/**
 * The play button sits inside the clickable tile. A tap on the button is handled by the button
 * alone, so it runs onPlay and not onClick. With the default empty onPlay, the button still takes
 * the tap and does nothing.
 */
@Composable
fun ContinueWatchingCard(
    item: WatchHistoryItem,
    onClick: () -> Unit,
    onPlay: () -> Unit = {}
) {
    // The width is fixed at 180 dp, so every tile in a row matches. The clip comes before
    // clickable, so the ripple follows the rounded corners.
    Column(
        modifier = Modifier
            .width(180.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
    ) {
        // A 16:9 frame; the progress bar sits on its bottom edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(101.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(BgCard)
        ) {
            // Crop fills the whole frame and cuts off any part of the cover that does not fit.
            AsyncImage(
                model = item.coverUrl,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The 55%-black disc keeps the white arrow visible over light covers.
            IconButton(
                onClick = onPlay,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(38.dp)
                    .background(Color.Black.copy(alpha = 0.55f), CircleShape)
            ) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = "Play",
                    tint = Color.White
                )
            }
            // The track spans the full width at 20% white, so the unwatched part stays visible.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(Color.White.copy(alpha = 0.2f))
            ) {
                // The fill width is the watched share as a fraction. For example, 40 percent
                // becomes 0.4, which is 72 dp of the 180 dp frame.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(item.progressPercent / 100f)
                        .height(3.dp)
                        .background(AccentEmerald)
                )
            }
        }
        Spacer(modifier = Modifier.height(5.dp))
        // The title is kept to one line, so every tile has the same height.
        Text(
            text = item.title,
            color = TextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Movies without a dub have an empty badge, so the line shows the watched share instead.
        Text(
            text = item.episodeBadge.ifEmpty { "${item.progressPercent}% watched" },
            color = if (item.episodeBadge.isEmpty()) TextMuted else AccentCyan,
            fontSize = 10.sp,
            maxLines = 1
        )
    }
}
