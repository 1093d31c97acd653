/*
 * The Live Events tab: loads the live matches from MovieRepository.getLiveSports(), shows a row of
 * league filter chips and a list of event cards, and lets the user refresh the list and choose a
 * server. Every piece of screen state is a remembered MutableState created here and handed to the
 * chip and card pieces, so a write from any of them recomposes the screen. Playing goes through
 * onPlayEvent with the event title, the chosen URL, the event's servers and every loaded event.
 */
package com.telmelin.app.ui.liveevents

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.telmelin.app.data.model.LiveSportItem
import com.telmelin.app.data.model.StreamLinkItem
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.ui.theme.AccentCyan
import com.telmelin.app.ui.theme.AccentGold
import com.telmelin.app.ui.theme.BgCard
import com.telmelin.app.ui.theme.BgDark
import com.telmelin.app.ui.theme.BgSurface
import com.telmelin.app.ui.theme.TextMuted
import com.telmelin.app.ui.theme.TextSecondary

/**
 * The single MovieRepository is passed in, not created here. The event pieces receive the whole
 * events state as well as the filtered list, so they can act on every loaded event.
 */
@Composable
fun LiveEventsScreen(
    repository: MovieRepository,
    onPlayEvent: (String, String, List<StreamLinkItem>, List<LiveSportItem>) -> Unit
) {
    // Holds the last loaded list. It is replaced, not appended to, on each load. onPlayEvent gets
    // this full list even when a league filter narrows what is shown.
    val events = remember { mutableStateOf<List<LiveSportItem>>(emptyList()) }
    // Starts true so the first frame shows the spinner before the effect below has run once.
    val isLoading = remember { mutableStateOf(true) }
    // Null means no filter: every event is listed.
    val selectedFilter = remember { mutableStateOf<String?>(null) }
    // Non-null while the server chooser is open for that event.
    val selectedEventForServers = remember { mutableStateOf<LiveSportItem?>(null) }
    // Each refresh tap bumps the key, which restarts the load below.
    val refreshKey = remember { mutableIntStateOf(0) }

    // Keyed on the counter, so going from 0 to 1 to 2 cancels any running load and starts a fresh
    // one. A plain recomposition does not start a new load.
    LaunchedEffect(refreshKey.intValue) {
        // Set again on each refresh so the list area shows the spinner. The old events stay in
        // state meanwhile, so the league chips built from them remain visible during the reload.
        isLoading.value = true
        // Suspends until the repository returns. If a new refresh cancels this coroutine first,
        // its result is never written.
        events.value = repository.getLiveSports()
        isLoading.value = false
    }

    // Keeps leagues in first-appearance order and drops blanks and repeats, e.g. NBA, blank, NBA,
    // EPL gives the chips NBA and EPL. Events with a blank league get no chip and appear only when
    // no filter is set.
    val filters = events.value.map { it.league }.filter { it.isNotBlank() }.distinct()
    // Exact, case-sensitive league match. With a null filter, every loaded event passes.
    val items = events.value.filter { selectedFilter.value == null || it.league == selectedFilter.value }
    // Rebuilt on each recomposition from the current filters list and the shared selectedFilter
    // state, so a chip write is seen here on the next pass.
    val filterItem = LiveEventsFilterItemContent(filters, selectedFilter)
    // Built from the filtered items, so the index the LazyColumn passes refers to items, not to
    // events.
    val eventItem = LiveEventsIndexedItem(items, onPlayEvent, selectedEventForServers, events)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDark)
            .statusBarsPadding()
    ) {
        // The title's weight(1f) takes the spare width, which pushes the refresh button to the
        // right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Live Events",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // Only bumps the key. The load itself happens in the LaunchedEffect above.
            IconButton(
                onClick = { refreshKey.intValue++ },
                content = LiveEventsScreenIcons.refreshIcon
            )
        }

        // The Spacer sits inside the same condition, so no gap is left when there are no chips.
        if (filters.isNotEmpty()) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // filterItem is called with this LazyItemScope and an index into filters.
                items(filters.size) { index -> filterItem(this, index) }
            }
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Centering applies to the spinner and the empty message. The LazyColumn fills the whole
        // box.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Loading is tested first, so during a refresh the old non-empty list is hidden behind
            // the spinner.
            when {
                isLoading.value -> CircularProgressIndicator(color = AccentCyan)
                // Shown both when nothing loaded and when the chosen league matches no event.
                items.isEmpty() -> Text("No live events right now", color = TextMuted, fontSize = 14.sp)
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keys come from the filtered items by index. Compose requires them to be
                    // unique within the list and throws on a repeat. Stable keys keep each card's
                    // state when filtering reorders the list.
                    items(
                        count = items.size,
                        key = LiveEventsIndexedKey(LiveEventKey, items),
                        contentType = LiveEventsIndexedContentType(items)
                    ) { index -> eventItem(this, index) }
                }
            }
        }
    }

    // Placed after the Column, but Dialog opens its own window, so placement here does not affect
    // layout. The state is cleared before onPlayEvent so the dialog is closed when playback
    // starts.
    selectedEventForServers.value?.let { event ->
        LiveEventServerDialog(
            event = event,
            onServerClick = { link ->
                selectedEventForServers.value = null
                onPlayEvent(event.matchTitle, link.url, event.streamLinks, events.value)
            },
            onDismiss = { selectedEventForServers.value = null }
        )
    }
}

/**
 * One match: cover, teams or title, league and time, and a LIVE or UPCOMING badge by whether it has
 * stream links. Tapping the card plays; the servers pill opens the chooser.
 */
@Composable
fun LiveEventCard(event: LiveSportItem, onPlayClick: () -> Unit, onServersClick: () -> Unit) {
    // Live here means only that at least one stream link exists. The match time is not checked.
    val isLive = event.streamLinks.isNotEmpty()
    // The clip comes before clickable so the press ripple is rounded like the Surface shape.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onPlayClick),
        shape = RoundedCornerShape(16.dp),
        color = BgCard,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Fixed 96 by 64 dp and cropped. The BgSurface background shows while the cover loads
            // or if it never does.
            AsyncImage(
                model = event.coverUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(96.dp, 64.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(BgSurface),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Needs both names. For example, team1 "A" with a blank team2 falls back to the
                // match title.
                val teams = if (event.team1Name.isNotBlank() && event.team2Name.isNotBlank()) {
                    "${event.team1Name} vs ${event.team2Name}"
                } else {
                    event.matchTitle
                }
                Text(
                    text = teams,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Blank league and time lines are left out, not drawn as empty rows.
                if (event.league.isNotBlank()) {
                    Text(text = event.league, color = TextSecondary, fontSize = 12.sp, maxLines = 1)
                }
                if (event.matchTime.isNotBlank()) {
                    Text(text = event.matchTime, color = TextMuted, fontSize = 11.sp, maxLines = 1)
                }
                Spacer(modifier = Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The colour follows the same isLive test as the text.
                    Text(
                        text = if (isLive) "LIVE" else "UPCOMING",
                        color = if (isLive) Color(0xFFFF2A54) else AccentGold,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    // This clickable is nested inside the card's clickable and takes the tap
                    // first, so tapping the pill opens the chooser and does not play. With zero
                    // links it still shows "Servers (0)".
                    Text(
                        text = "Servers (${event.streamLinks.size})",
                        color = AccentCyan,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(onClick = onServersClick)
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
            }
        }
    }
}

// Server chooser for one event; with no servers it shows the upcoming-match message instead.
@Composable
private fun LiveEventServerDialog(
    event: LiveSportItem,
    onServerClick: (StreamLinkItem) -> Unit,
    onDismiss: () -> Unit
) {
    // A back press or an outside tap calls onDismiss, the same as the close button.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = BgSurface) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = event.matchTitle,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = onDismiss, content = LiveEventsScreenIcons.closeIcon)
                }
                val links = event.streamLinks
                // With no links the message shows and the forEach below draws nothing. With links
                // the message is skipped.
                if (links.isEmpty()) {
                    Text(
                        text = "Match is upcoming. Live stream has not started yet.",
                        color = TextSecondary,
                        fontSize = 13.sp
                    )
                }
                // The first vertical padding acts as outer spacing. The inner padding after
                // clickable enlarges the tap area inside the rounded background.
                links.forEach { link ->
                    Text(
                        text = link.label,
                        color = Color.White,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White.copy(alpha = 0.06f))
                            .clickable { onServerClick(link) }
                            .padding(horizontal = 14.dp, vertical = 12.dp)
                    )
                }
            }
        }
    }
}
