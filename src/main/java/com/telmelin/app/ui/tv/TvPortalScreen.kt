/*
 * The Android TV launcher screen, driven by D-pad focus. A row of tiles starts live TV on the
 * first playlist channel (LiveTvLaunchAction), opens the channel side panel, opens search or
 * leaves for the main app; below it a grid of live sport events plays the focused event on select.
 * Channels come from LiveTvRepository.getChannels and events from MovieRepository.getLiveSports.
 * The last channel the player saved is marked in the panel as the current one.
 */
package com.telmelin.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telmelin.app.R
import com.telmelin.app.data.model.LiveSportItem
import com.telmelin.app.data.model.LiveTvChannel
import com.telmelin.app.data.repository.LiveTvRepository
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.ui.theme.AccentEmerald
import com.telmelin.app.ui.theme.AccentGold
import com.telmelin.app.ui.theme.BgCard
import com.telmelin.app.ui.theme.BgDark
import com.telmelin.app.ui.theme.BgSurface
import com.telmelin.app.ui.theme.TextMuted
import com.telmelin.app.ui.theme.TextSecondary
import com.telmelin.app.util.DeviceUtils
import kotlinx.coroutines.launch

@Composable
fun TvPortalScreen(
    onLiveTvClick: (LiveTvChannel?, String) -> Unit,
    onLiveSportClick: (LiveSportItem, String) -> Unit,
    onSearchClick: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Both repositories are created once and kept across recompositions of this screen.
    val liveTvRepo = remember { LiveTvRepository() }
    val movieRepository = remember { MovieRepository() }
    // Channels and events start empty and are filled once by the effects below. Until then the
    // panel has no channels and the grid area shows the no-events message.
    val channels = remember { mutableStateOf<List<LiveTvChannel>>(emptyList()) }
    val events = remember { mutableStateOf<List<LiveSportItem>>(emptyList()) }
    val showChannelPanel = remember { mutableStateOf(false) }
    // This is read once, on first composition. The .first of the stored result is passed to the
    // panel as its current channel, and a channel saved later is not seen until this screen is
    // composed again.
    val lastChannel = remember { DeviceUtils.getLastPlayedLiveChannel(context).first }
    // The scope belongs to this composition, so a live TV launch still running is cancelled when
    // the screen leaves.
    val coroutineScope = rememberCoroutineScope()
    val firstTileFocus = remember { FocusRequester() }
    val firstEventFocus = remember { FocusRequester() }

    // Keyed on Unit, each load runs once per entry into composition and is not retried; an empty
    // result leaves its list empty.
    LaunchedEffect(Unit) { channels.value = liveTvRepo.getChannels(context) }
    LaunchedEffect(Unit) { events.value = movieRepository.getLiveSports() }
    // Focus starts on the first tile, and returns there when the channel panel closes.
    LaunchedEffect(showChannelPanel.value) { requestFocusAfterDelay(!showChannelPanel.value, firstTileFocus) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDark)
    ) {
        Column(modifier = Modifier.padding(horizontal = 48.dp, vertical = 32.dp)) {
            Text(
                text = stringResource(R.string.app_name),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black
            )
            Spacer(modifier = Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Only this tile carries firstTileFocus, the target of the focus request above.
                // Its click starts a coroutine that builds a LiveTvLaunchAction and invokes it at
                // once.
                TvPortalTile("Watch Live TV", Icons.Default.LiveTv, Modifier.focusRequester(firstTileFocus)) {
                    coroutineScope.launch { LiveTvLaunchAction(liveTvRepo, context, onLiveTvClick)() }
                }
                // Opening the panel only sets the flag. That relaunches the focus effect above
                // with a false condition, and closing the panel relaunches it with true.
                TvPortalTile("TV Channels", Icons.AutoMirrored.Filled.List) { showChannelPanel.value = true }
                // Search and Browse App pass the caller's callbacks straight through, with no
                // state change here.
                TvPortalTile("Search", Icons.Default.Search, onClick = onSearchClick)
                TvPortalTile("Browse App", Icons.Default.Apps, onClick = onDismiss)
            }
            Spacer(modifier = Modifier.height(28.dp))
            Text(text = "Live Sports", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(12.dp))
            // The list is read once so the empty check and the grid work on the same list.
            val items = events.value
            if (items.isEmpty()) {
                Text(text = "No live events right now", color = TextMuted, fontSize = 14.sp)
            } else {
                // The per-index content is built once per composition of this branch from the
                // whole list, firstEventFocus and the click callback. It is then called inside the
                // grid with the item scope and index.
                val eventItem = TvLiveEventItemContent(items, firstEventFocus, onLiveSportClick)
                // Four fixed columns, so nine events fill two rows and put one card on a third.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    contentPadding = PaddingValues(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Keys and content types are looked up from the same items list by index. Keys
                    // must be unique within the grid or it throws. While they stay stable, the
                    // grid keeps each card's state, focus included, when a reload reorders events.
                    items(
                        count = items.size,
                        key = TvLiveEventItemKeys(TvLiveEventKey, items),
                        contentType = TvLiveEventItemType(items)
                    ) { index -> eventItem(this, index) }
                }
            }
        }

        // The panel is composed after the Column inside the Box, so when visible it draws over the
        // tiles and grid. It stays composed and shows or hides itself from isVisible. A picked
        // channel is passed on with its first active server's url, or an empty string when it has
        // none.
        TvLiveChannelPanel(
            isVisible = showChannelPanel.value,
            channels = channels.value,
            currentChannel = lastChannel,
            onChannelSelected = { channel ->
                onLiveTvClick(channel, channel.activeServers.firstOrNull()?.url.orEmpty())
            },
            onClosePanel = { showChannelPanel.value = false },
            onUserInteracted = {}
        )
    }
}

// One launcher tile: icon over title, highlighted and slightly enlarged while focused.
@Composable
private fun TvPortalTile(title: String, icon: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // One interaction source feeds both clickable and focusable, so isFocused follows D-pad focus.
    // The click indication is off; focus shows instead through scale, colour and border.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Modifier order matters here. scale comes first so everything after it grows with it, clip
    // comes before background so the fill keeps the rounded corners, and padding comes last so it
    // only insets the icon and title.
    Column(
        modifier = modifier
            .scale(if (isFocused) 1.08f else 1f)
            .width(168.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (isFocused) AccentEmerald else Color.White.copy(alpha = 0.06f))
            .border(if (isFocused) 2.dp else 0.dp, if (isFocused) Color.White else Color.Transparent, RoundedCornerShape(16.dp))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .focusable(interactionSource = interactionSource)
            .padding(vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon and title change colour together on focus. The icon has no description because
        // the title below it names the tile.
        Icon(icon, contentDescription = null, tint = if (isFocused) Color(0xFF022C22) else Color.White, modifier = Modifier.size(32.dp))
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = title,
            color = if (isFocused) Color(0xFF022C22) else Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/** A live sport event on the TV grid: cover, title, league and time, ringed while focused. */
@Composable
fun TvLiveEventCard(event: LiveSportItem, modifier: Modifier, onClick: () -> Unit) {
    // Same single interaction source as the tiles, so the white ring and the 1.05 scale follow
    // D-pad focus.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // An event counts as live when it has at least one stream link; with none it reads UPCOMING,
    // whatever matchTime says.
    val isLive = event.streamLinks.isNotEmpty()
    Column(
        modifier = modifier
            .scale(if (isFocused) 1.05f else 1f)
            .clip(RoundedCornerShape(14.dp))
            .background(BgCard)
            .border(if (isFocused) 2.dp else 0.dp, if (isFocused) Color.White else Color.Transparent, RoundedCornerShape(14.dp))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .focusable(interactionSource = interactionSource)
    ) {
        // The 16:9 box is sized from the card width whether or not the cover loads, with BgSurface
        // showing behind it; Crop fills the box and trims covers of another ratio.
        AsyncImage(
            model = event.coverUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(BgSurface),
            contentScale = ContentScale.Crop
        )
        Column(modifier = Modifier.padding(10.dp)) {
            // Titles are capped at two lines with an ellipsis, keeping card heights bounded.
            Text(
                text = event.matchTitle,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // A blank league is left out rather than shown as an empty line, so cards without one
            // are shorter.
            if (event.league.isNotBlank()) {
                Text(text = event.league, color = TextSecondary, fontSize = 11.sp, maxLines = 1)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (isLive) "LIVE" else "UPCOMING",
                    color = if (isLive) Color(0xFFFF2A54) else AccentGold,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Black
                )
                // The 8 dp spacer sits inside this check, so a badge without a time has no
                // trailing gap.
                if (event.matchTime.isNotBlank()) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = event.matchTime, color = TextMuted, fontSize = 10.sp, maxLines = 1)
                }
            }
        }
    }
}
