/*
 * Renders the scrollable details panel shown under the player in portrait mode, choosing one of
 * three layouts from the flags: a sports live-event list, a movie or series details page, or a
 * live TV channel browser. The caller owns all playback state, including the current server,
 * season, episode, dub, stream URL and sync offset. The panel only reads that state and reports
 * each choice through its callbacks. It keeps only local UI state of its own: scroll positions and
 * whether each dropdown is open. A human-verification flag from the embedded web view drives an
 * automatic scroll to the bottom.
 */
package com.telmelin.app.ui.player

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.LiveSportItem
import com.telmelin.app.data.model.LiveTvChannel
import com.telmelin.app.data.model.StreamLinkItem
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.model.SubjectSummary
import com.telmelin.app.ui.components.SandboxedAdWebView
import com.telmelin.app.ui.theme.accentCyan
import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.accentGold
import com.telmelin.app.ui.theme.bgCard
import com.telmelin.app.ui.theme.bgDark
import com.telmelin.app.ui.theme.textMuted
import com.telmelin.app.ui.theme.textPrimary
import com.telmelin.app.ui.theme.textSecondary
import com.telmelin.app.util.SponsorAdManager
import com.telmelin.app.util.SubtitleTtsManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pure UI: nothing here changes the caller's state directly, and every switch goes back through a
 * callback so the caller decides what actually plays. Many parameters have defaults, so live TV
 * callers can omit the sports and offline arguments and VOD callers can omit the live ones.
 */
@Composable
fun PortraitMediaDetails(
    context: Context,
    detail: SubjectDetail?,
    currentVideoTitle: String,
    isLiveStream: Boolean,
    isOffline: Boolean = false,
    isLiveEvent: Boolean = false,
    liveEvents: List<LiveSportItem> = emptyList(),
    onSwitchLiveEvent: (LiveSportItem) -> Unit = {},
    currentChannel: LiveTvChannel?,
    activeServers: List<StreamLinkItem>,
    currentServerIndex: Int,
    onSwitchLiveServer: (Int) -> Unit,
    relatedChannels: List<LiveTvChannel>,
    onSwitchLiveChannel: (LiveTvChannel) -> Unit,
    currentSeasonNum: Int,
    currentEpisodeNum: Int,
    selectedDub: DubInfo?,
    resources: List<StreamResource>,
    currentStreamUrl: String = "",
    recommendations: List<SubjectSummary>,
    onSwitchDub: (DubInfo) -> Unit,
    onSwitchEpisode: (Int, Int) -> Unit,
    onSwitchQuality: (StreamResource) -> Unit,
    onOpenDownloadSheet: () -> Unit,
    onRecommendationClick: (SubjectSummary) -> Unit,
    audioSyncOffsetMs: Long = 0L,
    onOpenAudioSync: () -> Unit = {},
    onOpenTranslator: () -> Unit = {},
    isHumanVerificationRequired: Boolean = false,
    onHumanVerificationChanged: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The scroll state is hoisted here rather than left inside verticalScroll so the verification
    // effect below can read maxValue and drive the column to its bottom.
    val scrollState = rememberScrollState()

    // Bring the verification web view into sight once it asks for a human check
    LaunchedEffect(isHumanVerificationRequired) {
        // Keyed on the flag, so the effect restarts on every change. Only the false-to-true change
        // scrolls, and turning the flag off again leaves the position where it is.
        if (isHumanVerificationRequired) {
            // Gives the content a short moment to lay out before maxValue is read, so the scroll
            // target is taken from a later frame than the one that flipped the flag.
            delay(150)
            try {
                scrollState.animateScrollTo(scrollState.maxValue)
            } catch (e: Throwable) {
                // Scrolling is best effort only
            }
        }
    }

    // Padding is applied after verticalScroll, so it sits inside the scrolled content and moves
    // with it instead of staying fixed around the viewport.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(scrollState)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // The loaded detail's title wins over the title passed in, and live streams that have no
        // detail always show the passed title. Either way it is cut to one line.
        Text(
            text = detail?.title ?: currentVideoTitle,
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.height(4.dp))

        // Branch order decides the layout. Offline playback always takes the details layout, even
        // when a live flag is set. A live event that is not offline takes this sports layout
        // whatever isLiveStream says. Only an online, non-event live stream reaches the channel
        // browser at the end. For example, isLiveEvent=false with isLiveStream=true and
        // isOffline=false lands in live TV.
        if (isLiveEvent && !isOffline) {
            // ============================================================================
            // ⚽ CRICKET & SPORTS WORLD MOBILE EVENT EDITION
            // ============================================================================
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Left cluster holds the badge and the category caption. The outer SpaceBetween
                // row pushes the share button to the far edge.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .background(Color(0xFFEF4444).copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                            .border(1.dp, Color(0xFFEF4444).copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text("LIVE EVENT", color = Color(0xFFEF4444), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(text = "🏏 Cricket & World Sports", color = textMuted, fontSize = 11.sp)
                }
                // Shares plain text through the system chooser, naming only the current title. No
                // match-specific path is added for live events.
                IconButton(
                    onClick = {
                        val sendIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, "Watch $currentVideoTitle live on Lumora Sports: https://lumora.example")
                        }
                        context.startActivity(Intent.createChooser(sendIntent, "Share with"))
                    },
                    modifier = Modifier
                        .size(32.dp)
                        .background(bgCard, CircleShape)
                ) {
                    Icon(imageVector = Icons.Default.Share, contentDescription = null)
                }
            }

            // The whole server block is skipped when there are no servers, so no empty header or
            // row appears.
            if (activeServers.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "Streaming Servers", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(text = "${activeServers.size} Servers Available", color = textMuted, fontSize = 11.sp)
                }
                Spacer(Modifier.height(6.dp))
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Servers are addressed by list position. The callback gets the zero-based
                    // index and the label adds one, so index 0 reads "Server 1". Highlighting
                    // compares the same index with currentServerIndex.
                    items(activeServers.size) { index ->
                        Surface(
                            onClick = { onSwitchLiveServer(index) },
                            shape = RoundedCornerShape(6.dp),
                            color = if (index == currentServerIndex) accentEmerald.copy(alpha = 0.25f) else bgCard,
                        ) {
                            Text("Server ${index + 1}", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // Drops the match already playing by comparing its title case-insensitively with
            // currentVideoTitle. The result is cached until either the list or the title changes.
            // Every event whose title equals the playing one is hidden, not only the first.
            val otherEvents = remember(liveEvents, currentVideoTitle) {
                liveEvents.filter { !it.matchTitle.equals(currentVideoTitle, ignoreCase = true) }
            }
            // When the only event is the one playing, the filtered list is empty and the whole
            // "Live & Upcoming" section, header included, is left out.
            if (otherEvents.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = "🏏 Live & Upcoming Matches", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(text = "(${otherEvents.size})", color = textMuted, fontSize = 12.sp)
                    }
                    Text(text = "Sports", color = Color(0xFF00E5FF), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(10.dp))

                // Rendered with forEach inside the outer scrolling Column, not as a lazy list.
                // Every event card is composed at once, which keeps it compatible with the parent
                // verticalScroll.
                otherEvents.forEach { sportItem ->
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onSwitchLiveEvent(sportItem) },
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF1E293B),
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The thumbnail and its gap are both left out for a blank cover URL,
                            // so the text column starts at the card's left padding instead of
                            // leaving a hole.
                            if (sportItem.coverUrl.isNotBlank()) {
                                // The image request is built on every recomposition of this card,
                                // with crossfade so the cover fades in once it loads.
                                val requestContext = LocalContext.current
                                val imageRequest = ImageRequest.Builder(requestContext)
                                    .data(sportItem.coverUrl)
                                    .crossfade(true)
                                    .build()
                                AsyncImage(
                                    model = imageRequest,
                                    contentDescription = sportItem.matchTitle,
                                    modifier = Modifier
                                        .size(62.dp, 42.dp)
                                        .clip(RoundedCornerShape(6.dp)),
                                    contentScale = ContentScale.Crop
                                )
                                Spacer(Modifier.width(10.dp))
                            }

                            // weight(1f) lets the text column take all width left after the
                            // optional thumbnail and the fixed play icon, so long titles ellipsize
                            // rather than push the icon out.
                            Column(modifier = Modifier.weight(1f)) {
                                // An event counts as live if its matchTime is exactly "LIVE NOW"
                                // (case-sensitive) or its title contains "Live" in any case. A
                                // title such as "Live: A vs B" is treated as live whatever its
                                // time field says.
                                val isLive = sportItem.matchTime == "LIVE NOW" || sportItem.title.contains("Live", ignoreCase = true)
                                val badgeColor = if (isLive) Color(0xFFEF4444) else Color(0xFF38BDF8)

                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(4.dp))
                                            .background(badgeColor.copy(alpha = 0.2f))
                                            .padding(horizontal = 5.dp, vertical = 2.dp)
                                    ) {
                                        // Live events always show "LIVE". Otherwise the raw
                                        // matchTime is shown, with "UPCOMING" used only when that
                                        // field is blank.
                                        Text(
                                            text = if (isLive) "LIVE" else sportItem.matchTime.ifBlank { "UPCOMING" },
                                            color = badgeColor,
                                            fontSize = 9.5.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    Spacer(Modifier.width(6.dp))
                                    // League name falls back to "Sports" when blank, so the badge
                                    // row never ends in an empty gap.
                                    Text(
                                        text = sportItem.league.ifBlank { "Sports" },
                                        color = textMuted,
                                        fontSize = 10.5.sp,
                                        maxLines = 1,
                                    )
                                }
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    text = sportItem.matchTitle,
                                    color = Color.White,
                                    fontSize = 13.5.sp,
                                    fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                                Spacer(Modifier.height(2.dp))
                                // The count comes from the event's own stream links, not from
                                // activeServers, which describe only the event currently playing.
                                val serverCount = sportItem.streamLinks.size
                                val serverText = if (serverCount > 1) "$serverCount Servers Available" else "1 Server Available"
                                Text(
                                    text = serverText,
                                    color = Color(if (serverCount > 1) 0xFF10B981 else 0xFF64748B),
                                    fontSize = 11.sp,
                                )
                            }

                            Icon(
                                imageVector = Icons.Default.PlayArrow,
                                contentDescription = "Play",
                                tint = Color(0xFF00E5FF),
                                modifier = Modifier.size(24.dp),
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        } else if (!isLiveStream || isOffline) {
            // ============================================================================
            // 🎞️ SERIES / MOVIE PORTRAIT DETAILS
            // ============================================================================
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rating, year, country and duration each fall back to fixed text when detail is
                // null or the field is missing, so the row keeps its shape while details are still
                // loading.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = accentGold
                    )
                    Spacer(Modifier.width(3.dp))
                    Text(
                        text = detail?.imdbRatingValue ?: "8.4",
                        color = textPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Takes the text before the first dash as the year, e.g. "2021-05-03" gives
                // "2021". A date with no dash is shown whole.
                Text(
                    text = detail?.releaseDate?.split("-")?.firstOrNull() ?: "2026",
                    color = textSecondary,
                    fontSize = 12.sp
                )
                Text(
                    text = detail?.countryName ?: "HD",
                    color = textMuted,
                    fontSize = 12.sp
                )
                Text(
                    text = detail?.duration ?: "-- min",
                    color = textMuted,
                    fontSize = 12.sp
                )

                // Offline playback swaps both the badge background and its text colour to the
                // emerald accent. Online content uses cyan.
                Box(
                    modifier = Modifier
                        .background(
                            if (isOffline) accentEmerald.copy(alpha = 0.15f) else accentCyan.copy(alpha = 0.15f),
                            RoundedCornerShape(4.dp)
                        )
                        .padding(horizontal = 5.dp, vertical = 2.dp)
                ) {
                    // OFFLINE takes precedence over the content type. Online, only subjectType 2
                    // reads as a series, and any other value, including a null detail, reads as a
                    // movie.
                    Text(
                        text = if (isOffline) "OFFLINE" else if (detail?.subjectType == 2) "TV Series" else "Movie",
                        color = if (isOffline) accentEmerald else accentCyan,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.height(8.dp))

            // ACTIONS ROW
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Downloading is hidden when already offline. The weighted buttons that remain
                // share the freed width among themselves.
                if (!isOffline) {
                    Button(
                        onClick = onOpenDownloadSheet,
                        modifier = Modifier.weight(1f).height(36.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = bgCard),
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f)),
                        contentPadding = PaddingValues(4.dp, 4.dp)
                    ) {
                        Text("Download")
                    }
                }

                // Its highlight reflects SubtitleTtsManager.isEnabled() as read at composition
                // time. Pressing it only calls onOpenTranslator and does not toggle anything here.
                Button(
                    onClick = onOpenTranslator,
                    modifier = Modifier.weight(1.05f).height(36.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (SubtitleTtsManager.isEnabled) accentEmerald.copy(alpha = 0.25f) else bgCard),
                    border = BorderStroke(1.dp, if (SubtitleTtsManager.isEnabled) accentEmerald else Color.White.copy(alpha = 0.1f)),
                    contentPadding = PaddingValues(4.dp, 4.dp)
                ) {
                    Text("Subtitles")
                }

                // Any non-zero offset marks the button as active with an emerald border, so users
                // can see a sync adjustment is in force without opening the dialog.
                Button(
                    onClick = onOpenAudioSync,
                    modifier = Modifier.weight(1f).height(36.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = bgCard),
                    border = BorderStroke(1.dp, if (audioSyncOffsetMs != 0L) accentEmerald else Color.White.copy(alpha = 0.1f)),
                    contentPadding = PaddingValues(4.dp, 4.dp)
                ) {
                    // One tint is shared by the icon and the label so both change together when
                    // the offset leaves zero.
                    val syncTint = if (audioSyncOffsetMs != 0L) accentEmerald else Color.White
                    Icon(
                        imageVector = Icons.Default.GraphicEq,
                        contentDescription = "Audio Sync",
                        modifier = Modifier.size(14.dp),
                        tint = syncTint
                    )
                    Spacer(Modifier.width(3.dp))
                    // Positive offsets get an explicit plus and negative ones keep their own minus
                    // sign, e.g. 120 shows "+120ms", -80 shows "-80ms" and 0 falls back to the
                    // "Audio Sync" label.
                    Text(
                        text = if (audioSyncOffsetMs != 0L) "${if (audioSyncOffsetMs > 0L) "+" else ""}${audioSyncOffsetMs}ms" else "Audio Sync",
                        color = syncTint,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Builds the share text from the detail title and path when detail is loaded. With
                // no detail the path part is empty and the passed title is used instead.
                Button(
                    onClick = {
                        val sendIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            val detailPath = detail?.detailPath ?: ""
                            val shareTitle = detail?.title ?: currentVideoTitle
                            putExtra(Intent.EXTRA_TEXT, "Watch $shareTitle on Lumora: https://lumora.example/movie/$detailPath")
                        }
                        context.startActivity(Intent.createChooser(sendIntent, "Share with"))
                    },
                    modifier = Modifier.weight(0.9f).height(36.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = bgCard),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f)),
                    contentPadding = PaddingValues(4.dp, 4.dp)
                ) {
                    Text("Share")
                }
            }

            Spacer(Modifier.height(8.dp))
            // SYNOPSIS SUMMARY
            if (!detail?.description.isNullOrBlank()) {
                // Only the first line of the synopsis is shown and the rest is ellipsized. The
                // surrounding check skips both the text and its spacer when the description is
                // null or blank.
                Text(
                    text = detail?.description ?: "",
                    color = textSecondary,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(Modifier.height(8.dp))
            }

            // A null detail gives empty dub and season lists, which in turn hides those dropdowns
            // and the episode strip below.
            val audioDubs = detail?.dubs ?: emptyList()
            // Seasons with no episodes are dropped here, so they never appear in the season menu
            // and never become the fallback season for the episode strip.
            val seriesSeasons = detail?.seasons?.filter { it.episodes.isNotEmpty() } ?: emptyList()
            // One entry per quality label, lowest resolution first, unknown resolutions last
            val qualityChoices = remember(resources) {
                // Blank URLs are removed first. The rest is sorted by resolution with null or
                // non-positive values pushed to the end by Int.MAX_VALUE. Grouping then keeps the
                // first resource per label in that sorted order. For example 720, 360, null("1080P
                // HDR"), 720 gives 360p, 720p, 1080P, and the first 720 entry is the one kept.
                resources.filter { it.url.isNotBlank() }
                    .sortedWith(compareBy { it.resolution?.takeIf { res -> res > 0 } ?: Int.MAX_VALUE })
                    .groupBy { res ->
                        val rnumber = res.resolution ?: 0
                        // A positive resolution becomes "<n>p". Otherwise everything from the
                        // first whitespace onward is stripped from displayResolution, so "1080P
                        // HDR" becomes "1080P". An empty result becomes "HD". Resources that share
                        // a label collapse into one choice.
                        if (rnumber > 0) "${rnumber}p" else res.displayResolution.replace(Regex("\\s+.*"), "").trim().ifBlank { "HD" }
                    }
                    .map { (label, list) -> label to list.first() }
            }
            // Cached until the choices or the playing URL change, so the dropdown label follows
            // external stream switches too.
            val activeQualityChoice = remember(qualityChoices, currentStreamUrl) {
                // Matching is by exact URL. When nothing matches, for example with the default
                // empty currentStreamUrl, the first and thus lowest-resolution choice is shown as
                // active.
                qualityChoices.firstOrNull { it.second.url == currentStreamUrl } ?: qualityChoices.firstOrNull()
            }

            // The header row and the selector row appear if at least one of dubs, seasons or
            // qualities exists. Each selector below then checks its own list.
            if (audioDubs.isNotEmpty() || seriesSeasons.isNotEmpty() || qualityChoices.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Resources", color = textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(5.dp))
                        Text("By Lumora", color = accentEmerald, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // The right-hand caption is tied only to quality choices, since that is the
                    // dropdown sitting at that end of the row.
                    if (qualityChoices.isNotEmpty()) {
                        Text("Streaming Server", color = textMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                Spacer(Modifier.height(5.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each selector takes a weighted share of the row, so when one is hidden the
                    // others widen to fill the space.
                    if (audioDubs.isNotEmpty()) {
                        // Open state lives inside the conditional block. If the dub list becomes
                        // empty and later returns, the menu starts closed again.
                        var langDropdownOpen by remember { mutableStateOf(false) }
                        Box(modifier = Modifier.weight(1f)) {
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(34.dp)
                                    .clickable { langDropdownOpen = true },
                                shape = RoundedCornerShape(8.dp),
                                color = bgCard,
                                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f))
                            ) {
                                Row(modifier = Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    // A null dub or null name shows "Audio". A blank but non-null
                                    // name falls back to the dub's language field.
                                    Text(
                                        text = selectedDub?.name?.let { name -> if (name.isBlank()) selectedDub.language else name } ?: "Audio",
                                        color = textPrimary,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                        modifier = Modifier.weight(1f),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    Icon(imageVector = Icons.Default.ArrowDropDown, contentDescription = null, modifier = Modifier.size(16.dp), tint = textMuted)
                                }
                            }
                            DropdownMenu(
                                expanded = langDropdownOpen,
                                onDismissRequest = { langDropdownOpen = false },
                                modifier = Modifier.background(bgCard)
                            ) {
                                audioDubs.forEach { audio ->
                                    val highlight = (!selectedDub?.subjectId.isNullOrBlank() && selectedDub?.subjectId == audio.subjectId) || selectedDub == audio
                                    DropdownMenuItem(
                                        text = { Text(audio.name ?: "Audio", color = if (highlight) accentEmerald else Color.White) },
                                        onClick = { onSwitchDub(audio); langDropdownOpen = false }
                                    )
                                }
                            }
                        }
                    }

                    // Season menu entries come only from seasons with at least one episode,
                    // because of the filter on seriesSeasons above.
                    if (seriesSeasons.isNotEmpty()) {
                        var seasonDropdownOpen by remember { mutableStateOf(false) }
                        Box(modifier = Modifier.weight(0.95f)) {
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(34.dp)
                                    .clickable { seasonDropdownOpen = true },
                                shape = RoundedCornerShape(8.dp),
                                color = bgCard,
                                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f))
                            ) {
                                Row(modifier = Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    // Pads single-digit seasons to two digits, e.g. 3 shows "S03"
                                    // while 12 shows "S12".
                                    Text("S${if (currentSeasonNum < 10) "0$currentSeasonNum" else currentSeasonNum.toString()}", color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                                    Icon(imageVector = Icons.Default.ArrowDropDown, contentDescription = null, modifier = Modifier.size(16.dp), tint = textMuted)
                                }
                            }
                            DropdownMenu(
                                expanded = seasonDropdownOpen,
                                onDismissRequest = { seasonDropdownOpen = false },
                                modifier = Modifier.background(bgCard)
                            ) {
                                // Choosing a season always requests episode 1 of it, whichever
                                // episode was playing before. The caller then decides what
                                // actually loads.
                                seriesSeasons.forEach { sea ->
                                    DropdownMenuItem(
                                        text = { Text("Season ${sea.seasonNumber}", color = if (sea.seasonNumber == currentSeasonNum) accentEmerald else Color.White) },
                                        onClick = { onSwitchEpisode(sea.seasonNumber, 1); seasonDropdownOpen = false }
                                    )
                                }
                            }
                        }
                    }

                    // Quality choices are built from the playable resources alone, independent of
                    // dubs and seasons.
                    if (qualityChoices.isNotEmpty()) {
                        var qualityDropdownOpen by remember { mutableStateOf(false) }
                        Box(modifier = Modifier.weight(0.88f)) {
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(34.dp)
                                    .clickable { qualityDropdownOpen = true },
                                shape = RoundedCornerShape(8.dp),
                                color = accentEmerald.copy(alpha = 0.14f),
                                border = BorderStroke(1.dp, accentEmerald.copy(alpha = 0.55f))
                            ) {
                                Row(modifier = Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    // The label shows the active choice's label. The "360p" text
                                    // appears only when no active choice exists, which cannot
                                    // happen while this branch is shown because qualityChoices is
                                    // non-empty.
                                    Text(activeQualityChoice?.first ?: "360p", color = accentEmerald, fontSize = 11.5.sp, fontWeight = FontWeight.Black, maxLines = 1)
                                    Icon(imageVector = Icons.Default.ArrowDropDown, contentDescription = "Quality", modifier = Modifier.size(17.dp), tint = accentEmerald)
                                }
                            }
                            DropdownMenu(
                                expanded = qualityDropdownOpen,
                                onDismissRequest = { qualityDropdownOpen = false },
                                modifier = Modifier.background(bgCard)
                            ) {
                                // Each entry passes its representative resource to the callback.
                                // Alternatives that collapsed into the same label are never
                                // offered.
                                qualityChoices.forEach { (label, resource) ->
                                    val isActive = activeQualityChoice?.second?.url == resource.url
                                    DropdownMenuItem(
                                        text = { Text(label, color = if (isActive) accentEmerald else Color.White) },
                                        onClick = { onSwitchQuality(resource); qualityDropdownOpen = false }
                                    )
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }

            // List of Episodes if active series
            val activeSeaBlocks = seriesSeasons.find { it.seasonNumber == currentSeasonNum }
                ?.episodes ?: seriesSeasons.firstOrNull()?.episodes ?: emptyList()

            // The strip shows the current season's episodes. When no season has currentSeasonNum
            // it uses the first non-empty season, and if there are no seasons the strip and its
            // header are skipped.
            if (activeSeaBlocks.isNotEmpty()) {
                // List state and coroutine scope are remembered inside this conditional block, so
                // they reset if the strip disappears and comes back.
                val episodeListState = rememberLazyListState()
                val episodeListScope = rememberCoroutineScope()
                // derivedStateOf means the header cue and the fade overlay recompose only when the
                // ability to scroll forward changes, not on every scroll pixel.
                val canShowMoreCue by remember {
                    derivedStateOf {
                        episodeListState.canScrollForward
                    }
                }
                // Counts the episodes after the last visible one. For example, with 12 episodes
                // and the last visible index at 5, that is 12 - 1 - 5 = 6, shown as "+6 More". It
                // never drops below zero. The remember is keyed on the list size so a different
                // episode count rebuilds the derivation.
                val hiddenEpisodeCount by remember(activeSeaBlocks.size) {
                    derivedStateOf {
                        val lastVisible = episodeListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                        (activeSeaBlocks.size - 1 - lastVisible).coerceAtLeast(0)
                    }
                }

                // Keep the current episode in view, with one episode before it
                LaunchedEffect(currentSeasonNum, currentEpisodeNum, activeSeaBlocks.size) {
                    // Finds the playing episode by its number, not its position, so gaps in the
                    // numbering still match. A missing episode leaves the scroll where it is.
                    val activeIndex = activeSeaBlocks.indexOfFirst { it.episodeNumber == currentEpisodeNum }
                    if (activeIndex >= 0) {
                        // Scrolls to the item just before the active one, e.g. active index 4 puts
                        // index 3 first, and an active first episode scrolls to index 0.
                        episodeListState.scrollToItem((activeIndex - 1).coerceAtLeast(0))
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Episodes (${activeSeaBlocks.size})", color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // The cue is shown only while there is more content to the right. The label
                    // falls back to "Scroll" when every item is at least partly visible but the
                    // row can still move.
                    if (canShowMoreCue) {
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(accentCyan.copy(alpha = 0.14f))
                                .border(0.8.dp, accentCyan.copy(alpha = 0.45f), RoundedCornerShape(10.dp))
                                .clickable {
                                    // Advances by moving the item after the last visible one to
                                    // the start, e.g. with indices 0–5 visible it animates to 6.
                                    // The target is capped at the last index.
                                    episodeListScope.launch {
                                        val lastVisible = episodeListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                                        episodeListState.animateScrollToItem((lastVisible + 1).coerceAtMost(activeSeaBlocks.lastIndex))
                                    }
                                }
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Reads hiddenEpisodeCount, which updates as the strip scrolls, so the
                            // number shrinks as the user moves along.
                            Text(
                                text = if (hiddenEpisodeCount > 0) "+$hiddenEpisodeCount More" else "Scroll",
                                color = accentCyan,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Icon(
                                imageVector = Icons.Default.ChevronRight,
                                contentDescription = "More episodes",
                                tint = accentCyan,
                                modifier = Modifier.size(13.dp),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(5.dp))
                Box(modifier = Modifier.fillMaxWidth()) {
                    // While the cue is shown, the end padding leaves room for the gradient overlay
                    // so the last episode chip can be scrolled fully clear of it.
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        state = episodeListState,
                        contentPadding = PaddingValues(
                            end = if (canShowMoreCue) 30.dp else 0.dp,
                        ),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Keys combine the season and episode number, so episode numbers must be
                        // unique within the shown list. Switching seasons changes every key, and
                        // the chips are rebuilt instead of reused.
                        itemsIndexed(
                            activeSeaBlocks,
                            key = { _, ep -> "$currentSeasonNum-${ep.episodeNumber}" }
                        ) { _, ep ->
                            Surface(
                                onClick = { onSwitchEpisode(currentSeasonNum, ep.episodeNumber) },
                                shape = RoundedCornerShape(6.dp),
                                color = if (ep.episodeNumber == currentEpisodeNum) accentEmerald.copy(alpha = 0.25f) else bgCard
                            ) {
                                Text("E${ep.episodeNumber}", modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }

                    // The overlay fades the strip's right edge into the background and acts as a
                    // second "next" control, using the same scroll step as the header cue.
                    if (canShowMoreCue) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .size(34.dp)
                                .background(
                                    brush = Brush.horizontalGradient(
                                        listOf(
                                            Color.Transparent,
                                            bgDark.copy(alpha = 0.92f),
                                            bgDark,
                                        ),
                                    ),
                                )
                                .clickable {
                                    // Same step as the header cue: the item after the last visible
                                    // one scrolls to the start, capped at the final episode.
                                    episodeListScope.launch {
                                        val lastVisible = episodeListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                                        episodeListState.animateScrollToItem((lastVisible + 1).coerceAtMost(activeSeaBlocks.lastIndex))
                                    }
                                },
                            contentAlignment = Alignment.CenterEnd,
                        ) {
                            Icon(
                                imageVector = Icons.Default.ChevronRight,
                                contentDescription = "Scroll right for more episodes",
                                tint = accentEmerald,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }

            // AD Webview
            val showWebView = remember(
                SponsorAdManager.configVersion,
                SponsorAdManager.playerWebViewEnabled,
                SponsorAdManager.playerWebViewHideForVip,
                SponsorAdManager.playerWebViewUrls
            ) {
                // The decision is cached and recomputed only when one of the four SponsorAdManager
                // values used as keys changes between compositions.
                SponsorAdManager.shouldShowPlayerWebView()
            }
            // The web view sits at the bottom of this layout. Its verification callback is what
            // sets isHumanVerificationRequired, and the effect at the top then scrolls down to it.
            if (showWebView) {
                // The fixed height gives the web view a set place inside the vertically scrolling
                // column, where an unbounded height would not work.
                SandboxedAdWebView(
                    SponsorAdManager.playerWebViewUrls,
                    SponsorAdManager.playerWebViewRefreshSeconds,
                    Modifier
                        .fillMaxWidth()
                        .height(370.dp),
                    onVerificationChanged = onHumanVerificationChanged
                )
            }
        } else {
            // ============================================================================
            // 📺 LIVE TV CHANNEL BROWSING
            // ============================================================================
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The badge sits next to the channel's category, or a fixed caption when no
                // channel is set.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .background(accentEmerald.copy(alpha = 0.15f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text("LIVE TV", color = accentEmerald, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(currentChannel?.category ?: "BDIX", color = textMuted, fontSize = 11.sp)
                }
                // As in the sports layout, the shared text names only the current title.
                IconButton(
                    onClick = {
                        val sendIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, "Watch $currentVideoTitle on Lumora Live TV: https://lumora.example")
                        }
                        context.startActivity(Intent.createChooser(sendIntent, "Share with"))
                    },
                    modifier = Modifier
                        .size(32.dp)
                        .background(bgCard, CircleShape)
                ) {
                    Icon(imageVector = Icons.Default.Share, contentDescription = null)
                }
            }

            // Streaming Servers section with List Scroll Row
            if (activeServers.isNotEmpty()) {
                // Same server chips as the live-event layout: a zero-based index goes to the
                // callback and the label counts from one.
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "Streaming Servers", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(text = "${activeServers.size} Servers Available", color = textMuted, fontSize = 11.sp)
                }
                Spacer(Modifier.height(6.dp))

                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(activeServers.size) { index ->
                        Surface(
                            onClick = { onSwitchLiveServer(index) },
                            shape = RoundedCornerShape(6.dp),
                            color = if (index == currentServerIndex) accentEmerald.copy(alpha = 0.25f) else bgCard,
                        ) {
                            Text("Server ${index + 1}", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // The channel grid is skipped entirely when there are no related channels.
            if (relatedChannels.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("📺 Live Channels", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text("(${relatedChannels.size})", color = textMuted, fontSize = 12.sp)
                    }
                    // The right-hand caption repeats the current channel's category, falling back
                    // to a generic label when no channel is set.
                    Text(currentChannel?.category ?: "Live TV", color = Color(0xFFFF4B6E), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(10.dp))

                // 3-column channel grid
                relatedChannels.chunked(3).forEach { chunkRow ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Every cell uses weight(1f), so the three columns share the row width
                        // equally.
                        chunkRow.forEach { channelItem ->
                            Box(modifier = Modifier.weight(1f)) {
                                // A channel is highlighted when its name matches the current
                                // channel's case-insensitively. With no current channel nothing is
                                // highlighted unless a channel's name is null too.
                                LiveTvMiniCard(
                                    channelItem,
                                    currentChannel?.name.equals(channelItem.name, ignoreCase = true),
                                ) { onSwitchLiveChannel(channelItem) }
                            }
                        }
                        // Fill the row up to three cells
                        repeat(3 - chunkRow.size) {
                            // Padding with weighted spacers keeps a short last row at the same
                            // cell width as full rows. For example, 7 channels give rows of 3, 3
                            // and 1, and the last row gets two spacers.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}
