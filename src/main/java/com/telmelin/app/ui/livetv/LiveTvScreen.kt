/*
 * The Live TV tab: loads the playlist's channels through LiveTvRepository.getChannels (served from
 * LiveTvCacheManager while fresh), shows category chips, a channel name filter and the channel
 * grid, and a server chooser for channels with several servers. Every piece of screen state is a
 * remembered MutableState created here and handed to the chip and grid pieces. Playing goes
 * through onPlayStream with the server URL and the channel name; onResumeLast reopens the last
 * channel the player saved.
 */
package com.telmelin.app.ui.livetv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.telmelin.app.data.model.LiveTvChannel
import com.telmelin.app.data.repository.LiveTvRepository
import com.telmelin.app.ui.theme.BgCard
import com.telmelin.app.ui.theme.BgDark
import com.telmelin.app.ui.theme.BgSurface
import com.telmelin.app.ui.theme.TextMuted
import com.telmelin.app.ui.theme.TextSecondary

/**
 * Unlike the events screen, this screen builds its own repository, and the host only supplies the
 * play and resume callbacks.
 */
@Composable
fun LiveTvScreen(
    onPlayStream: (String, String) -> Unit,
    onResumeLast: () -> Unit
) {
    // Read during composition and handed to getChannels inside the effect below.
    val context = LocalContext.current
    // Remembered so recompositions reuse one repository instead of building a new one each time.
    val repository = remember { LiveTvRepository() }
    val channels = remember { mutableStateOf<List<LiveTvChannel>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    // "All" is the no-filter value and is also the text of the first chip.
    val selectedCategory = remember { mutableStateOf("All") }
    // Holds the raw typed text. Trimming happens only when filtering, so the field keeps any
    // spaces the user typed.
    val channelFilter = remember { mutableStateOf("") }
    // Non-null while the server chooser is open for that channel.
    val selectedChannelForServers = remember { mutableStateOf<LiveTvChannel?>(null) }

    // Unit key: the load runs once per entry into composition, and there is no refresh path.
    // isLoading is never set back to true.
    LaunchedEffect(Unit) {
        channels.value = repository.getChannels(context)
        isLoading.value = false
    }

    // "All" comes first, then categories in first-appearance order without repeats.
    val categories = listOf("All") + channels.value.map { it.category }.distinct()
    // For example, "  bbc " filters as "bbc". A query of only spaces trims to empty and matches
    // every name.
    val query = channelFilter.value.trim()
    // Both tests must pass. With category News and query "one", only News channels whose name
    // contains one in any case are kept.
    val items = channels.value.filter {
        (selectedCategory.value == "All" || it.category == selectedCategory.value) &&
            (query.isEmpty() || it.name.contains(query, ignoreCase = true))
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDark)
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Live TV",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // Only forwards the tap. What reopens is decided by the host's onResumeLast.
            TextButton(onClick = onResumeLast) {
                Icon(Icons.Default.History, contentDescription = null, tint = Color(0xFFFF2A54))
                Spacer(modifier = Modifier.width(4.dp))
                Text("Last Channel", color = Color.White, fontSize = 13.sp)
            }
        }

        // Every keystroke writes the state and refilters the grid on the next recomposition.
        OutlinedTextField(
            value = channelFilter.value,
            onValueChange = { channelFilter.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            placeholder = { Text("Search channels", color = TextMuted) },
            singleLine = true,
            trailingIcon = if (channelFilter.value.isNotEmpty()) {
                { IconButton(onClick = { channelFilter.value = "" }, content = LiveTvScreenIcons.clearIcon) }
            } else {
                // No trailing icon while the field is empty, so the clear button appears only once
                // there is text.
                null
            },
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = Color(0xFFFF2A54),
                unfocusedBorderColor = Color.White.copy(alpha = 0.1f)
            )
        )

        // Drawn even while loading, when the only chip is "All".
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // CategoryChipItem gets the list and the shared selection state, and returns the
            // content for each index.
            items(categories.size, itemContent = CategoryChipItem(categories, selectedCategory))
        }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Loading is checked first. The empty message covers both an empty playlist and a
            // filter that matches nothing.
            when {
                isLoading.value -> CircularProgressIndicator(color = Color(0xFFFF2A54))
                items.isEmpty() -> Text("No channels found", color = TextMuted, fontSize = 14.sp)
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(104.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Adaptive fits as many columns of at least 104 dp as the width allows. At 328
                    // dp inside the padding, with 10 dp gaps, that is 338 / 114, so 2 columns.
                    // Keys come from the filtered items by index and must be unique within the
                    // grid.
                    items(
                        count = items.size,
                        key = IndexedChannelKey(LiveTvChannelKey, items),
                        contentType = IndexedChannelContentType(items),
                        itemContent = ChannelGridItem(items, onPlayStream, selectedChannelForServers)
                    )
                }
            }
        }
    }

    // The dialog is built inline here. Dismissing it in any way only clears the selected channel.
    selectedChannelForServers.value?.let { channel ->
        Dialog(onDismissRequest = { selectedChannelForServers.value = null }) {
            Surface(shape = RoundedCornerShape(20.dp), color = BgSurface) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = channel.name,
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f)
                        )
                        IconButton(
                            onClick = { selectedChannelForServers.value = null },
                            content = LiveTvScreenIcons.closeIcon
                        )
                    }
                    // Only activeServers are listed, the same list whose size the card shows.
                    channel.activeServers.forEach { server ->
                        Text(
                            text = server.label,
                            color = Color.White,
                            fontSize = 14.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.White.copy(alpha = 0.06f))
                                .clickable {
                                    // Cleared before playing so the dialog is gone when
                                    // onPlayStream hands over the server URL and channel name.
                                    selectedChannelForServers.value = null
                                    onPlayStream(server.url, channel.name)
                                }
                                .padding(horizontal = 14.dp, vertical = 12.dp)
                        )
                    }
                }
            }
        }
    }
}

/** Emoji and name of one category chip; the selected chip's name is bold and accent-coloured. */
@Composable
fun CategoryChipContent(emoji: String, category: String, isSelected: Boolean) {
    // This draws only the chip's inside. Any chip shape or click handling comes from the caller.
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = emoji, fontSize = 14.sp)
        Spacer(modifier = Modifier.width(6.dp))
        // The selected chip is marked by colour and weight only. The emoji looks the same either
        // way.
        Text(
            text = category,
            color = if (isSelected) Color(0xFFFF2A54) else Color.White,
            fontSize = 13.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        )
    }
}

/** Grid tile of one channel: its logo, its name and, with several servers, their count. */
@Composable
fun LiveChannelCard(channel: LiveTvChannel, onClick: () -> Unit) {
    // As on the event card, the clip comes before clickable so the ripple follows the 14 dp
    // corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = BgCard,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
    ) {
        Column(modifier = Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Fit inside a 16:10 box keeps whole logos of any shape visible, with the BgSurface
            // colour showing around them.
            AsyncImage(
                model = channel.logo,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 10f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(BgSurface),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = channel.name,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center
            )
            // A one-server channel shows no count, so the line appears only from two servers up.
            if (channel.activeServers.size > 1) {
                Text(
                    text = "${channel.activeServers.size} servers",
                    color = TextSecondary,
                    fontSize = 10.sp
                )
            }
        }
    }
}
