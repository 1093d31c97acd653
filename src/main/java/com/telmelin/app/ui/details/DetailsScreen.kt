/*
 * Draws the detail page for one title and lets the user play it, download it or share the app. On
 * entry it fetches the title's detail and the stream list of the episode last watched (season 1
 * episode 1 without history) in parallel. A spinner shows until the detail fetch ends, then either
 * a failure view or a scrolling list of sections with overlays stacked on top. Every piece of
 * screen state is a remembered MutableState created in DetailsScreen and passed by reference to
 * the section composables and to playBestContent, so a write anywhere recomposes the whole
 * screen. Playback goes through playBestContent, then selectFastestPlayable, then playStream, then
 * onPlayClick, while single downloads start directly or only after the sponsor activity returns
 * RESULT_OK.
 */
package com.telmelin.app.ui.details

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.data.local.WatchHistoryItem
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.SeasonInfo
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.bgCard
import com.telmelin.app.ui.theme.bgDark
import com.telmelin.app.ui.theme.textMuted
import com.telmelin.app.ui.theme.textPrimary
import com.telmelin.app.ui.theme.textSecondary
import com.telmelin.app.util.DeviceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * detailPath and subjectId act as fallbacks wherever the loaded detail or a dub carries empty ids.
 * onPlayClick gets its ten positional values only from playStream, which builds the display title
 * and takes language, dub ids and server name from the selected dub.
 */
@Composable
fun DetailsScreen(
    repository: MovieRepository,
    detailPath: String,
    subjectId: String,
    onBackClick: () -> Unit,
    onPlayClick: (url: String, title: String, coverUrl: String, season: Int, episode: Int, startPos: Long, language: String?, dubSubjectId: String?, dubDetailPath: String?, serverName: String?) -> Unit,
    onNavigateToDownloads: () -> Unit = EmptyDetailsAction,
    modifier: Modifier = Modifier
) {
    // The context is used for toasts, the TV check, download start, battery helpers and the
    // sponsor intent, so it must be an Activity-backed context when an intent is launched from it.
    val context = LocalContext.current

    // Null both before the first fetch completes and after a failed or null fetch. Once isLoading
    // is false, null selects the failure view.
    val detailState = remember { mutableStateOf<SubjectDetail?>(null) }
    // Holds the quality list for whatever episode and dub was last resolved. It starts as the
    // history's episode (else season 1 episode 1) from the initial load and is replaced wholesale
    // by playBestContent, even with an empty list.
    val resourcesState = remember { mutableStateOf<List<StreamResource>>(emptyList()) }
    // Only this flag blocks the whole screen. It tracks the detail fetch alone, not the resource
    // fetch.
    val isLoading = remember { mutableStateOf(true) }
    // Kept separate so the quality row can show its own loading state while the rest of the page
    // is already drawn.
    val isResourcesLoading = remember { mutableStateOf(true) }

    // An index into availableSeasons, the list filtered to seasons that have episodes, not a
    // season number. Index 0 is the first non-empty season.
    val selectedSeasonIndex = remember { mutableStateOf(0) }
    // One-based episode number. After the detail loads it is set from saved history, or 1 when
    // there is none.
    val selectedEpisodeNumber = remember { mutableIntStateOf(1) }

    // Open state for the language dropdown, handed to languageSection.
    val languageDropdownExpanded = remember { mutableStateOf(false) }
    val seasonDropdownExpanded = remember { mutableStateOf(false) }
    // Null until the detail arrives and then set to the default dub. playBestContent may later
    // replace it with a fallback dub that actually returned sources.
    val selectedDubState = remember { mutableStateOf<DubInfo?>(null) }
    // True while playBestContent is resolving sources in its coroutine, and reset to false right
    // after the lookups.
    val isResolvingStream = remember { mutableStateOf(false) }
    // While true, the series or quality download sheet is shown below the list.
    val showDownloadSheet = remember { mutableStateOf(false) }
    // Drives the bottom download banner. It is set only when startDownload returns an id other
    // than -1L and is cleared by the banner's dismiss button.
    val isDownloadingActiveState = remember { mutableStateOf(false) }

    // Saved watch history for this title
    val savedHistoryState = remember { mutableStateOf<WatchHistoryItem?>(null) }

    // Controls the share dialog opened from the top-right button.
    val showAppShareDialog = remember { mutableStateOf(false) }
    // The coroutines started here by playBestContent and the sections are cancelled when the
    // screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Computed once per composition lifetime. It decides TV focus handling and whether the bottom
    // ad slot is added.
    val isTvDevice = remember { DeviceUtils.isTvDevice(context) }

    // Pure manual requester mapped onto the main Play action button.
    val playButtonFocusRequester = remember { FocusRequester() }

    // ─────────────────────────────────────────────────────────────────────────
    // Download sponsor gate state
    // ─────────────────────────────────────────────────────────────────────────
    val pendingDownloadResource = remember { mutableStateOf<com.telmelin.app.data.model.StreamResource?>(null) }
    // The sponsor dialog renders only while this flag is true and pendingDownloadResource is
    // non-null, so both are always set and cleared together.
    val showDownloadSponsorDialog = remember { mutableStateOf(false) }
    // Set after the first successful download start if background permission is still missing and
    // has never been prompted.
    val showBatteryPermissionDialog = remember { mutableStateOf(false) }

    // Receives the result of SponsorWebViewActivity. Only RESULT_OK continues. Any other result
    // code changes no state, so the sponsor dialog stays open with the same pending resource.
    val downloadSponsorLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // The resource is read and then cleared before the download starts, so a second OK
            // result finds null and starts nothing.
            val res = pendingDownloadResource.value
            pendingDownloadResource.value = null
            showDownloadSponsorDialog.value = false
            if (res != null) {
                // If the detail has become null by now, the pending resource is dropped without a
                // download or a toast.
                val currentDetail = detailState.value
                if (currentDetail != null) {
                    // An empty id on the loaded detail falls back to the screen's own arguments.
                    // Example: a detail subjectId of "" uses the subjectId passed to
                    // DetailsScreen.
                    val actualSubjectId = currentDetail.subjectId.ifEmpty { subjectId }
                    val actualDetailPath = currentDetail.detailPath.ifEmpty { detailPath }
                    // Single-file download of the chosen resolution, mirroring the non-sponsored
                    // branch in the quality sheet, so both places must be changed together.
                    val downloadId = com.telmelin.app.data.local.MediaDownloadManager.startDownload(
                        context = context,
                        subjectId = actualSubjectId,
                        detailPath = actualDetailPath,
                        title = currentDetail.title,
                        coverUrl = currentDetail.coverUrl,
                        quality = res.displayResolution,
                        downloadUrl = res.url
                    )
                    // A returned id of -1L is treated as a failed start. Any other value counts as
                    // started.
                    if (downloadId != -1L) {
                        isDownloadingActiveState.value = true
                        android.widget.Toast.makeText(context, "Downloading ${res.displayResolution} ${currentDetail.title}", android.widget.Toast.LENGTH_SHORT).show()

                        // Prompt battery permission right after the first download starts
                        if (!com.telmelin.app.util.BackgroundDownloadHelper.isBatteryOptimizationIgnored(context) &&
                            !com.telmelin.app.util.BackgroundDownloadHelper.hasPromptedInitialPermission(context)) {
                            // This dialog appears at most once overall, because both of its
                            // actions set the prompted flag checked just above.
                            showBatteryPermissionDialog.value = true
                        }
                    } else {
                        android.widget.Toast.makeText(context, "Failed to start download.", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    // Restarts whenever detailPath or subjectId changes. Both loading flags are raised again
    // before the two fetches begin.
    LaunchedEffect(detailPath, subjectId) {
        isLoading.value = true
        isResourcesLoading.value = true
        
        // The fuller loader: restores dub, season, episode and position from watch history and
        // fetches that episode's resources with a dub fallback.
        loadDetailsState(
            context, subjectId, detailPath, repository, savedHistoryState, detailState,
            selectedDubState, selectedSeasonIndex, selectedEpisodeNumber, isLoading,
            resourcesState, isResourcesLoading
        )
    }

    // The resource fetch may still be running when the page appears. The quality row handles that
    // through isResourcesLoading.
    if (isLoading.value) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(bgDark),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = accentEmerald)
        }
        // Returning early from the composable skips all later content, including dialogs, while
        // loading.
        return
    }

    val detail = detailState.value
    // Reached when the detail fetch failed or returned null. The only action offered is going
    // back.
    if (detail == null) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(bgDark),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Plain failure message shown above the back button.
                Text("Failed to load details.", color = textMuted)
                Spacer(modifier = Modifier.height(12.dp))
                // Reuses onBackClick, the same callback as the top-left back icon.
                Button(
                    onClick = onBackClick,
                    colors = ButtonDefaults.buttonColors(containerColor = accentEmerald)
                ) {
                    Text("Go Back")
                }
            }
        }
        return
    }

    // Seasons containing episodes
    val availableSeasons = detail.seasons?.filter { it.episodes.isNotEmpty() } ?: emptyList()
    // subjectType 2 is treated as a series here, in the download sheet branch and in playStream's
    // episode tag.
    val isSeries = detail.subjectType == 2

    // Children of this Box are drawn in order, so the banner, sheets, top action row and dialogs
    // all layer over the scrolling list.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(bgDark),
        contentAlignment = Alignment.TopStart
    ) {
        // The 60 dp bottom padding keeps the last list item clear of the bottom edge.
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 60.dp)
        ) {
            // ─────────────────────────────────────────────────────────────────
            // Header Section
            // ─────────────────────────────────────────────────────────────────
            item {
                // Receives only read-only inputs and no mutable state.
                detailHeader(
                    isTvDevice = isTvDevice,
                    detail = detail,
                    context = context
                )
            }

            // ─────────────────────────────────────────────────────────────────
            // Main Play Action Section
            // ─────────────────────────────────────────────────────────────────
            item {
                // Gets every state holder needed for play, download and share, and on TV moves
                // focus to the play button once the detail is present.
                playSection(
                    detail = detail,
                    isTvDevice = isTvDevice,
                    playButtonFocusRequester = playButtonFocusRequester,
                    savedHistoryState = savedHistoryState,
                    isResolvingStream = isResolvingStream,
                    scope = coroutineScope,
                    resourcesState = resourcesState,
                    onPlayClick = onPlayClick,
                    context = context,
                    detailState = detailState,
                    selectedDubState = selectedDubState,
                    repository = repository,
                    detailPath = detailPath,
                    subjectId = subjectId,
                    showDownloadSheet = showDownloadSheet,
                    showAppShareDialog = showAppShareDialog
                )
            }

            // ─────────────────────────────────────────────────────────────────
            // Language Selection Section
            // ─────────────────────────────────────────────────────────────────
            if (!detail.dubs.isNullOrEmpty()) {
                // Added only when the detail has at least one dub, so languageSection can assume a
                // non-empty list.
                item {
                    languageSection(
                        languageDropdownExpanded = languageDropdownExpanded,
                        selectedDubState = selectedDubState,
                        detail = detail,
                        scope = coroutineScope,
                        subjectId = subjectId,
                        detailPath = detailPath,
                        repository = repository,
                        context = context,
                        isResourcesLoading = isResourcesLoading,
                        detailState = detailState,
                        selectedSeasonIndex = selectedSeasonIndex,
                        selectedEpisodeNumber = selectedEpisodeNumber,
                        resourcesState = resourcesState
                    )
                }
            }

            // ─────────────────────────────────────────────────────────────────
            // Quality Options Row
            // ─────────────────────────────────────────────────────────────────
            item {
                // Always present, even when the list is empty, with isResourcesLoading telling it
                // whether the fetch is still running.
                resourcesSection(
                    resourcesState = resourcesState,
                    isResourcesLoading = isResourcesLoading,
                    availableSeasons = availableSeasons,
                    detail = detail,
                    context = context,
                    subjectId = subjectId,
                    detailPath = detailPath,
                    selectedSeasonIndex = selectedSeasonIndex,
                    selectedEpisodeNumber = selectedEpisodeNumber,
                    onPlayClick = onPlayClick,
                    detailState = detailState,
                    selectedDubState = selectedDubState
                )
            }

            // ─────────────────────────────────────────────────────────────────
            // Series Season & Episode Selectors Section
            // ─────────────────────────────────────────────────────────────────
            if (isSeries && availableSeasons.isNotEmpty()) {
                // Added only for series that have at least one season with episodes, so a selected
                // index 0 always points at a real season.
                item {
                    seasonSection(
                        availableSeasons = availableSeasons,
                        selectedSeasonIndex = selectedSeasonIndex,
                        seasonDropdownExpanded = seasonDropdownExpanded,
                        scope = coroutineScope,
                        selectedEpisodeNumber = selectedEpisodeNumber,
                        subjectId = subjectId,
                        detailPath = detailPath,
                        repository = repository,
                        isResourcesLoading = isResourcesLoading,
                        selectedDubState = selectedDubState,
                        detailState = detailState,
                        resourcesState = resourcesState,
                        context = context,
                        savedHistoryState = savedHistoryState,
                        onPlayClick = onPlayClick,
                        isResolvingStream = isResolvingStream
                    )
                }
            }

            // ─────────────────────────────────────────────────────────────────
            // Bottom ad slot (not on TV)
            // ─────────────────────────────────────────────────────────────────
            if (!isTvDevice) {
                // Empty item with a stable key, shown only on non-TV devices.
                item(key = "details_bottom_ad") { }
            }
        }

        // ─────────────────────────────────────────────────────────────────────
        // Active download banner
        // ─────────────────────────────────────────────────────────────────────
        if (isDownloadingActiveState.value) {
            // Aligned to the bottom centre of the outer Box, so it floats over the list rather
            // than scrolling with it.
            androidx.compose.material3.Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .align(Alignment.BottomCenter),
                colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = bgCard),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
                border = androidx.compose.foundation.BorderStroke(1.dp, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.15f))
            ) {
                // Stacks the header row, the hint text and the two action buttons.
                androidx.compose.foundation.layout.Column(modifier = Modifier.padding(14.dp)) {
                    // Puts the title on the left and the dismiss button on the right.
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Groups the download icon with the label.
                        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                            // Decorative status icon beside the label.
                            androidx.compose.material3.Icon(
                                imageVector = androidx.compose.material.icons.Icons.Default.ArrowCircleDown,
                                contentDescription = "Downloading",
                                tint = accentEmerald,
                                modifier = Modifier.size(20.dp)
                            )
                            // Gap between the icon and the label.
                            Spacer(modifier = Modifier.width(8.dp))
                            // The label is fixed text and does not count actual downloads.
                            androidx.compose.material3.Text(
                                text = "Downloading 1 file(s)",
                                color = androidx.compose.ui.graphics.Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // Dismiss only clears the banner flag. Nothing here touches the running
                        // download.
                        androidx.compose.material3.IconButton(
                            onClick = { isDownloadingActiveState.value = false },
                            modifier = Modifier.size(20.dp)
                        ) {
                            // Close icon drawn inside the small dismiss button.
                            androidx.compose.material3.Icon(
                                imageVector = androidx.compose.material.icons.Icons.Default.Close,
                                contentDescription = "Dismiss",
                                tint = androidx.compose.ui.graphics.Color.White,
                                modifier = Modifier.size(16.dp)
                            )
                        }
                    }
                    // Gap between the header row and the hint text.
                    Spacer(modifier = Modifier.height(6.dp))
                    // Hint text beneath the header.
                    androidx.compose.material3.Text(
                        text = "Watch now while it downloads, with no extra data usage.",
                        color = textSecondary,
                        fontSize = 12.sp
                    )
                    // Gap between the hint text and the buttons.
                    Spacer(modifier = Modifier.height(10.dp))
                    // Both buttons take weight 1f, so they split the row width evenly with a 10 dp
                    // gap.
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)
                    ) {
                        // Hands navigation to the caller through onNavigateToDownloads, which
                        // defaults to a no-op.
                        androidx.compose.material3.OutlinedButton(
                            onClick = onNavigateToDownloads,
                            modifier = Modifier.weight(1f),
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
                            border = androidx.compose.foundation.BorderStroke(1.dp, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.25f))
                        ) {
                            // Download icon inside the View button.
                            androidx.compose.material3.Icon(
                                imageVector = androidx.compose.material.icons.Icons.Default.Download,
                                contentDescription = "View Downloads",
                                modifier = Modifier.size(16.dp)
                            )
                            // Gap between the icon and the button text.
                            Spacer(modifier = Modifier.width(4.dp))
                            // Label for the downloads button.
                            androidx.compose.material3.Text("View", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        }
                        // Calls playBestContent with its defaults (season 1, episode 1, start 0),
                        // so it replays from the start rather than resuming.
                        androidx.compose.material3.Button(
                            onClick = {
                                playBestContent(
                                    scope = coroutineScope,
                                    resourcesState = resourcesState,
                                    savedHistoryState = savedHistoryState,
                                    onPlayClick = onPlayClick,
                                    context = context,
                                    detailState = detailState,
                                    selectedDubState = selectedDubState,
                                    isResolvingStream = isResolvingStream,
                                    repository = repository,
                                    detailPath = detailPath,
                                    subjectId = subjectId
                                )
                            },
                            modifier = Modifier.weight(1f),
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
                            colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = accentEmerald)
                        ) {
                            // Play icon inside the Watch Now button.
                            androidx.compose.material3.Icon(
                                imageVector = androidx.compose.material.icons.Icons.Default.PlayArrow,
                                contentDescription = "Watch Offline",
                                modifier = Modifier.size(16.dp)
                            )
                            // Gap between the icon and the button text.
                            Spacer(modifier = Modifier.width(4.dp))
                            // Label for the play button.
                            androidx.compose.material3.Text("Watch Now", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        }
                    }
                }
            }
        }

        // Download sheet: per-season downloads for series, a quality list otherwise
        if (showDownloadSheet.value) {
            // Series get a per-season sheet. Everything else gets a quality list built from the
            // currently loaded resources.
            if (detail.subjectType == 2) {
                // Applies the same non-empty filter as availableSeasons, so selectedSeasonIndex
                // maps to the same entry. Example: seasons [S1 empty, S2, S3] with index 0 gives
                // S2.
                val currentSeason = detailState.value?.seasons
                    ?.filter { it.episodes.isNotEmpty() }
                    ?.getOrNull(selectedSeasonIndex.value)
                // Arguments are positional. If the season lookup fails, the season number falls
                // back to index + 1, so index 0 becomes 1.
                SeriesDownloadBottomSheet(
                    detail,
                    repository,
                    currentSeason?.seasonNumber ?: (selectedSeasonIndex.value + 1),
                    selectedDubState.value,
                    { showDownloadSheet.value = false }
                )
            } else {
                // The first lambda closes the sheet. The trailing lambda receives the resource the
                // user chose.
                DownloadQualityBottomSheet(
                    resourcesState.value,
                    detail.title,
                    { showDownloadSheet.value = false }
                ) { res ->
                    showDownloadSheet.value = false
                    // When the download_single placement is enabled, the download is deferred. The
                    // resource is parked and the sponsor dialog is shown, and the launcher
                    // callback starts the download on RESULT_OK.
                    if (com.telmelin.app.util.SponsorAdManager.isPlacementEnabled("download_single")) {
                        // Stored so the launcher callback knows which resource to download.
                        pendingDownloadResource.value = res
                        // Together with the pending resource, this makes the sponsor dialog
                        // render.
                        showDownloadSponsorDialog.value = true
                    } else {
                        // Uses the detail captured at composition instead of detailState.value,
                        // with the same empty-id fallback as the launcher branch.
                        val actualSubjectId = detail.subjectId.ifEmpty { subjectId }
                        val actualDetailPath = detail.detailPath.ifEmpty { detailPath }
                        // Same call and arguments as in the launcher callback, so the two places
                        // must stay in step.
                        val downloadId = com.telmelin.app.data.local.MediaDownloadManager.startDownload(
                            context = context,
                            subjectId = actualSubjectId,
                            detailPath = actualDetailPath,
                            title = detail.title,
                            coverUrl = detail.coverUrl,
                            quality = res.displayResolution,
                            downloadUrl = res.url
                        )
                        // A returned id of -1L means the start failed and gets the failure toast
                        // instead.
                        if (downloadId != -1L) {
                            // A successful start shows the bottom banner.
                            isDownloadingActiveState.value = true
                            // The toast names the resolution and title that started downloading.
                            android.widget.Toast.makeText(context, "Downloading ${res.displayResolution} ${detail.title}", android.widget.Toast.LENGTH_SHORT).show()

                            if (!com.telmelin.app.util.BackgroundDownloadHelper.isBatteryOptimizationIgnored(context) &&
                                !com.telmelin.app.util.BackgroundDownloadHelper.hasPromptedInitialPermission(context)) {
                                // The first successful start asks about background permission
                                // unless the app already ignores battery optimisation or has asked
                                // before.
                                showBatteryPermissionDialog.value = true
                            }
                        } else {
                            // Shown when startDownload returns -1L.
                            android.widget.Toast.makeText(context, "Failed to start download.", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }

        // Top action row with transparent glass icons
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Premium Translucent Glass Back Icon Button
            androidx.compose.material3.Surface(
                modifier = Modifier
                    .size(36.dp)
                    .clickable { onBackClick() },
                shape = androidx.compose.foundation.shape.CircleShape,
                color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.55f),
                border = androidx.compose.foundation.BorderStroke(1.dp, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.15f))
            ) {
                // Back icon inside the circular surface, with 8 dp padding inside the 36 dp
                // circle.
                androidx.compose.material3.Icon(
                    imageVector = androidx.compose.material.icons.Icons.Default.ArrowBack,
                    contentDescription = "Back",
                    tint = androidx.compose.ui.graphics.Color.White,
                    modifier = Modifier.padding(8.dp)
                )
            }

            // Ad-free pill overlaying the screen
            androidx.compose.material3.Surface(
                shape = androidx.compose.foundation.shape.RoundedCornerShape(20.dp),
                color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.5f),
                border = androidx.compose.foundation.BorderStroke(0.8.dp, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.15f))
            ) {
                // Fixed label inside the translucent pill.
                androidx.compose.material3.Text(
                    text = "ad free streaming",
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 11.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 5.dp)
                )
            }

            // Premium Translucent Glass Emerald Share Button
            androidx.compose.material3.Surface(
                modifier = Modifier
                    .size(36.dp)
                    .clickable { showAppShareDialog.value = true },
                shape = androidx.compose.foundation.shape.CircleShape,
                color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.55f),
                border = androidx.compose.foundation.BorderStroke(1.dp, accentEmerald.copy(alpha = 0.4f))
            ) {
                // Share icon, tinted like the button's border.
                androidx.compose.material3.Icon(
                    imageVector = androidx.compose.material.icons.Icons.Default.Share,
                    contentDescription = "Share",
                    tint = accentEmerald,
                    modifier = Modifier.padding(8.dp)
                )
            }
        }

        // ─────────────────────────────────────────────────────────────────
        // Share dialog
        // ─────────────────────────────────────────────────────────────────
        if (showAppShareDialog.value) {
            // The dialog only receives a dismiss callback that clears the flag.
            com.telmelin.app.ui.components.AppShareDialog(
                onDismiss = { showAppShareDialog.value = false }
            )
        }

        // ─────────────────────────────────────────────────────────────────
        // Download sponsor gate dialog
        // ─────────────────────────────────────────────────────────────────
        if (showDownloadSponsorDialog.value && pendingDownloadResource.value != null) {
            // The guard above ensures res is non-null here, though it is still typed nullable,
            // hence the safe call below.
            val res = pendingDownloadResource.value
            // Falls back to an empty string if the detail is null.
            val title = detailState.value?.title ?: ""
            // Example: title "Movie" with displayResolution "720p" gives "Movie (720p)".
            val qualityStr = "$title (${res?.displayResolution})"
            // onSupportClick starts the sponsor activity but leaves the dialog open. It closes only on
            // a RESULT_OK callback or on dismiss.
            com.telmelin.app.ui.components.SponsorSupportDialog(
                videoTitle = qualityStr,
                onSupportClick = {
                    val intent = android.content.Intent(
                        context,
                        com.telmelin.app.ui.sponsor.SponsorWebViewActivity::class.java
                    ).apply {
                        // Downloads use their own placement key
                        putExtra("EXTRA_TARGET_URL",
                            com.telmelin.app.util.SponsorAdManager.getPlacementUrl("download_single"))
                        // Extra flag sent along with the target URL, which comes from the
                        // download_single placement.
                        putExtra("EXTRA_IS_DOWNLOAD_AD", true)
                    }
                    downloadSponsorLauncher.launch(intent)
                },
                onCancel = {
                    showDownloadSponsorDialog.value = false
                    pendingDownloadResource.value = null
                }
            )
        }

        // ─────────────────────────────────────────────────────────────────
        // Battery Optimisation / Background Permission Dialog
        // "Allow" → opens the system battery optimisation request.
        // Either choice marks the initial prompt as done.
        // ─────────────────────────────────────────────────────────────────
        if (showBatteryPermissionDialog.value) {
            // Both actions set the prompted flag, so the checks before showing this dialog will
            // not open it again. Only confirm opens the system request.
            com.telmelin.app.ui.components.BackgroundDownloadPermissionDialog(
                onConfirm = {
                    showBatteryPermissionDialog.value = false
                    com.telmelin.app.util.BackgroundDownloadHelper.setPromptedInitialPermission(context, true)
                    com.telmelin.app.util.BackgroundDownloadHelper.requestIgnoreBatteryOptimization(context)
                    android.widget.Toast.makeText(
                        context,
                        "Background permission opened. Please select 'Allow'.",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                },
                onDismiss = {
                    showBatteryPermissionDialog.value = false
                    com.telmelin.app.util.BackgroundDownloadHelper.setPromptedInitialPermission(context, true)
                }
            )
        }
    }
}

/**
 * Main Play Action Options Section
 */
@Composable
private fun playSection(
    detail: SubjectDetail,
    isTvDevice: Boolean,
    playButtonFocusRequester: FocusRequester,
    savedHistoryState: MutableState<WatchHistoryItem?>,
    isResolvingStream: MutableState<Boolean>,
    scope: CoroutineScope,
    resourcesState: MutableState<List<StreamResource>>,
    onPlayClick: (url: String, title: String, coverUrl: String, season: Int, episode: Int, startPos: Long, language: String?, dubSubjectId: String?, dubDetailPath: String?, serverName: String?) -> Unit,
    context: Context,
    detailState: MutableState<SubjectDetail?>,
    selectedDubState: MutableState<DubInfo?>,
    repository: MovieRepository,
    detailPath: String,
    subjectId: String,
    showDownloadSheet: MutableState<Boolean>,
    showAppShareDialog: MutableState<Boolean>
) {
    // Keyed on the detail object, so it runs again when a new detail instance arrives. On non-TV
    // devices it returns at once, and on TV it waits before asking the play button for focus.
    LaunchedEffect(detail) {
        DetailsPlayFocusRequest(isTvDevice, detail, playButtonFocusRequester)()
    }

    // A saved position turns Play into Resume at the saved season, episode and position.
    val history = savedHistoryState.value
    val hasResume = history != null && history.positionMs > 0L
    val isPlayBtnFocused = remember { mutableStateOf(false) }

    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        Button(
            onClick = DetailsResumeOrPlay(
                hasResume, history?.seasonNum ?: 1, history?.episodeNum ?: 1, history?.positionMs ?: 0L,
                scope, resourcesState, savedHistoryState, onPlayClick, context, detailState,
                selectedDubState, isResolvingStream, repository, detailPath, subjectId
            ),
            enabled = !isResolvingStream.value,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .focusRequester(playButtonFocusRequester)
                .onFocusChanged { isPlayBtnFocused.value = it.isFocused }
                .graphicsLayer(DetailsPlayButtonScale(isPlayBtnFocused)),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accentEmerald, contentColor = Color.Black)
        ) {
            with(DetailsPlayButtonContent(if (hasResume) "Resume" else "Play", isResolvingStream)) { invoke() }
        }
        Spacer(modifier = Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = DetailsDownloadSheetOpener(showDownloadSheet),
                modifier = Modifier
                    .weight(1f)
                    .height(46.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White)
            ) {
                DownloadButtonContent(null)
            }
            Spacer(modifier = Modifier.width(10.dp))
            DetailsActionIcon(Icons.Default.Add, "My List", DetailsAddToListToast(context, detail, detailPath))
            Spacer(modifier = Modifier.width(10.dp))
            DetailsActionIcon(Icons.Default.Share, "Share", DetailsShareAction(context, detail, detailPath))
        }
    }
}

/**
 * Small labelled icon action under the Play button.
 */
@Composable
private fun DetailsActionIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(imageVector = icon, contentDescription = label, tint = textPrimary, modifier = Modifier.size(22.dp))
        Text(label, color = textSecondary, fontSize = 11.sp)
    }
}

/**
 * Language Selection Section
 */
@Composable
private fun LazyItemScope.languageSection(
    languageDropdownExpanded: MutableState<Boolean>,
    selectedDubState: MutableState<DubInfo?>,
    detail: SubjectDetail,
    scope: CoroutineScope,
    subjectId: String,
    detailPath: String,
    repository: MovieRepository,
    context: Context,
    isResourcesLoading: MutableState<Boolean>,
    detailState: MutableState<SubjectDetail?>,
    selectedSeasonIndex: MutableState<Int>,
    selectedEpisodeNumber: MutableIntState,
    resourcesState: MutableState<List<StreamResource>>
) {
    DetailsScreenItem(
        languageDropdownExpanded, selectedDubState, detail, scope, subjectId, detailPath, repository,
        context, isResourcesLoading, detailState, selectedSeasonIndex, selectedEpisodeNumber,
        resourcesState
    )(this)
}

/**
 * Quality Options Selection Section
 */
@Composable
private fun resourcesSection(
    resourcesState: MutableState<List<StreamResource>>,
    isResourcesLoading: MutableState<Boolean>,
    availableSeasons: List<SeasonInfo>,
    detail: SubjectDetail,
    context: Context,
    subjectId: String,
    detailPath: String,
    selectedSeasonIndex: MutableState<Int>,
    selectedEpisodeNumber: MutableIntState,
    onPlayClick: (url: String, title: String, coverUrl: String, season: Int, episode: Int, startPos: Long, language: String?, dubSubjectId: String?, dubDetailPath: String?, serverName: String?) -> Unit,
    detailState: MutableState<SubjectDetail?>,
    selectedDubState: MutableState<DubInfo?>
) {
    // A chip plays its stream for the selected season and episode (1 and 1 for a movie).
    val season = if (detail.subjectType == 2) availableSeasons.getOrNull(selectedSeasonIndex.value)?.seasonNumber ?: 1 else 1
    val episode = if (detail.subjectType == 2) selectedEpisodeNumber.intValue else 1
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Text("Quality", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        if (isResourcesLoading.value) {
            CircularProgressIndicator(color = accentEmerald, modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
        } else if (resourcesState.value.isEmpty()) {
            Text("No streams available.", color = textMuted, fontSize = 13.sp)
        } else {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(resourcesState.value) { res ->
                    Surface(
                        modifier = Modifier.clickable {
                            playStream(onPlayClick, context, detailState, selectedDubState, res, season, episode)
                        },
                        shape = RoundedCornerShape(10.dp),
                        color = bgCard,
                        border = BorderStroke(1.dp, accentEmerald.copy(alpha = 0.5f))
                    ) {
                        // Labelled like the player's quality menu: the height with "p", else "HD".
                        val label = res.resolution?.takeIf { it > 0 }?.let { "${it}p" } ?: "HD"
                        Text(
                            text = listOf(label, res.displaySize).filter { it.isNotBlank() }.joinToString(" • "),
                            color = textPrimary,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
                        )
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
    }
}

/**
 * Series Season Selection Section
 */
@Composable
private fun seasonSection(
    availableSeasons: List<SeasonInfo>,
    selectedSeasonIndex: MutableState<Int>,
    seasonDropdownExpanded: MutableState<Boolean>,
    scope: CoroutineScope,
    selectedEpisodeNumber: MutableIntState,
    subjectId: String,
    detailPath: String,
    repository: MovieRepository,
    isResourcesLoading: MutableState<Boolean>,
    selectedDubState: MutableState<DubInfo?>,
    detailState: MutableState<SubjectDetail?>,
    resourcesState: MutableState<List<StreamResource>>,
    context: Context,
    savedHistoryState: MutableState<WatchHistoryItem?>,
    onPlayClick: (url: String, title: String, coverUrl: String, season: Int, episode: Int, startPos: Long, language: String?, dubSubjectId: String?, dubDetailPath: String?, serverName: String?) -> Unit,
    isResolvingStream: MutableState<Boolean>
) {
    val season = availableSeasons.getOrNull(selectedSeasonIndex.value) ?: availableSeasons.first()

    // A season picked in the dropdown starts at its first episode and reloads the quality row
    // for it with the selected dub.
    LaunchedEffect(Unit) {
        snapshotFlow { selectedSeasonIndex.value }.drop(1).collect { index ->
            selectedEpisodeNumber.intValue = availableSeasons.getOrNull(index)?.episodes?.firstOrNull()?.episodeNumber ?: 1
            val dub = selectedDubState.value
            loadDubResources(
                repository = repository,
                subjectId = dub?.subjectId?.ifBlank { null } ?: subjectId,
                detailPath = dub?.detailPath?.ifBlank { null } ?: detailPath,
                context = context,
                dub = dub,
                isResourcesLoading = isResourcesLoading,
                detail = detailState,
                selectedSeasonIndex = selectedSeasonIndex,
                selectedEpisodeNumber = selectedEpisodeNumber,
                resources = resourcesState
            )
        }
    }

    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Box {
            Surface(
                modifier = Modifier.clickable(onClick = remember { OpenSeasonDropdownAction(seasonDropdownExpanded) }),
                shape = RoundedCornerShape(10.dp),
                color = bgCard,
                border = BorderStroke(1.dp, accentEmerald.copy(alpha = 0.5f))
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Season ${"%02d".format(season.seasonNumber)}", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, tint = textPrimary)
                }
            }
            DropdownMenu(
                expanded = seasonDropdownExpanded.value,
                onDismissRequest = remember { CloseSeasonDropdownAction(seasonDropdownExpanded) },
                modifier = Modifier.background(bgCard)
            ) {
                SeasonDropdownContent(availableSeasons, selectedSeasonIndex, seasonDropdownExpanded)(this)
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Episode chips of the selected season; a chip plays that episode.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(season.episodes, contentType = NoContentType) { ep ->
                val isSelected = ep.episodeNumber == selectedEpisodeNumber.intValue
                Surface(
                    modifier = Modifier.clickable {
                        selectedEpisodeNumber.intValue = ep.episodeNumber
                        playBestContent(
                            scope, resourcesState, savedHistoryState, onPlayClick, context, detailState,
                            selectedDubState, isResolvingStream, repository, detailPath, subjectId,
                            season.seasonNumber, ep.episodeNumber
                        )
                    },
                    shape = RoundedCornerShape(10.dp),
                    color = if (isSelected) accentEmerald else bgCard
                ) {
                    Text(
                        "E${"%02d".format(ep.episodeNumber)}",
                        color = if (isSelected) Color.Black else textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
    }
}

/**
 * Header Details Section
 */
@Composable
private fun LazyItemScope.detailHeader(
    isTvDevice: Boolean,
    detail: SubjectDetail,
    context: Context
) {
    with(DetailsHeaderImage(isTvDevice, detail, context)) { invoke() }
}

/**
 * Picks the resource to play. It prefers entries with a non-blank url, then exactly resolution
 * 360, then the lowest positive resolution, then the first candidate. Example: [1080 url, 360
 * blank, 720 url] leaves [1080, 720], has no 360, so returns 720.
 */
private fun selectFastestPlayable(resources: List<StreamResource>): StreamResource? {
    // An empty input returns null. Callers treat null as nothing to play.
    if (resources.isEmpty()) return null
    // Resources with a blank url cannot be played by playStream.
    val playable = resources.filter { it.url.isNotBlank() }
    // If every url is blank, it falls back to all resources, so the caller's blank-url check
    // decides what happens.
    val candidates = playable.ifEmpty { resources }
    // A null or zero resolution is skipped in the minimum step. If no candidate has a positive
    // resolution, the first candidate is returned.
    return candidates.firstOrNull { it.resolution == 360 }
        ?: candidates.filter { (it.resolution ?: 0) > 0 }.minByOrNull { it.resolution ?: Int.MAX_VALUE }
        ?: candidates.firstOrNull()
}

/**
 * Builds the display title and dub metadata for onPlayClick. Example: title "Show", subjectType 2,
 * season 2, episode 3, resolution "720p" gives "Show - S2E3 (720p)". A movie gives "Show (720p)".
 */
private fun playStream(
    onPlayClick: (url: String, title: String, coverUrl: String, season: Int, episode: Int, startPos: Long, language: String?, dubSubjectId: String?, dubDetailPath: String?, serverName: String?) -> Unit,
    context: Context,
    detailState: MutableState<SubjectDetail?>,
    selectedDubState: MutableState<DubInfo?>,
    resource: StreamResource,
    season: Int = 1,
    episode: Int = 1,
    startPos: Long = 0L
) {
    // Reads the current detail, so a detail fetched inside playBestContent is picked up. Without
    // one the title becomes "Stream".
    val detail = detailState.value
    val title = detail?.title ?: "Stream"
    // The SxEy tag is added only for series, using the season and episode passed in, which default
    // to 1.
    val epTag = if (detailState.value?.subjectType == 2) " - S${season}E${episode}" else ""
    // An empty cover URL is passed when no detail is loaded.
    val coverUrl = detailState.value?.coverUrl ?: ""

    // A blank url is never handed to the player. The user gets a toast instead.
    if (resource.url.isNotBlank()) {
        // Language falls back to the dub name when it has no language. The dub name is also passed
        // as the server name, and all dub fields are null when no dub is selected.
        onPlayClick(
            resource.url,
            "$title$epTag (${resource.displayResolution})",
            coverUrl,
            season,
            episode,
            startPos,
            selectedDubState.value?.language ?: selectedDubState.value?.name,
            selectedDubState.value?.subjectId,
            selectedDubState.value?.detailPath,
            selectedDubState.value?.name
        )
    } else {
        android.widget.Toast.makeText(context, "Streaming link unavailable for this server.", android.widget.Toast.LENGTH_SHORT).show()
    }
}

/**
 * Plays the requested episode. It reuses loaded resources when they can be trusted, and otherwise
 * resolves detail, dub and sources in a coroutine, trying several ids before giving up with a
 * toast.
 */
internal fun playBestContent(
    scope: CoroutineScope,
    resourcesState: MutableState<List<StreamResource>>,
    savedHistoryState: MutableState<WatchHistoryItem?>,
    onPlayClick: (url: String, title: String, coverUrl: String, season: Int, episode: Int, startPos: Long, language: String?, dubSubjectId: String?, dubDetailPath: String?, serverName: String?) -> Unit,
    context: Context,
    detailState: MutableState<SubjectDetail?>,
    selectedDubState: MutableState<DubInfo?>,
    isResolvingStream: MutableState<Boolean>,
    repository: MovieRepository,
    detailPath: String,
    subjectId: String,
    season: Int = 1,
    episode: Int = 1,
    startPos: Long = 0L
) {
    // Fast path: resources are already loaded and the requested season and episode equal the saved
    // history's (1 and 1 without history). Example: no history and default arguments reuse the
    // initial season 1 episode 1 list.
    if (resourcesState.value.isNotEmpty() && season == (savedHistoryState.value?.seasonNum ?: 1) && episode == (savedHistoryState.value?.episodeNum ?: 1)) {
        // Playback happens synchronously here, without touching isResolvingStream.
        playStream(onPlayClick, context, detailState, selectedDubState, selectFastestPlayable(resourcesState.value) ?: resourcesState.value.first(), season, episode, startPos)
        return
    }

    // Raised before launching so the UI can reflect resolving. It is lowered after all lookups,
    // before the play decision.
    isResolvingStream.value = true
    scope.launch {
        // Loads the detail if the initial fetch has not stored one, and writes it back so later
        // calls reuse it.
        var detail = detailState.value
        if (detail == null) {
            detail = repository.getDetail(detailPath, subjectId)
            detailState.value = detail
        }

        // Dub order: the current selection, then the original-language dub, then the first dub. It
        // stays null when the detail has no dubs.
        val dub = selectedDubState.value ?: detail?.dubs?.firstOrNull { it.original == true } ?: detail?.dubs?.firstOrNull()
        // A dub derived here is stored only if none was selected, so an existing user choice is
        // never overwritten at this step.
        if (selectedDubState.value == null && dub != null) selectedDubState.value = dub

        // A blank dub id falls back to the detail's own id; no dub uses the screen arguments
        val primarySubjectId = dub?.subjectId?.let { id -> id.ifBlank { detail?.subjectId?.ifEmpty { subjectId } } } ?: subjectId
        // Example: a dub detailPath of "" uses the detail's detailPath, and if that is empty, the
        // screen's detailPath. With no dub, or with a blank path and no detail, the screen's
        // detailPath is used.
        val primaryDetailPath = dub?.detailPath?.let { path -> path.ifBlank { detail?.detailPath?.ifEmpty { detailPath } } } ?: detailPath
        // First attempt uses the dub's ids for the requested season and episode.
        var result = repository.getStreamingResources(primarySubjectId, primaryDetailPath, season, episode)

        // Second attempt uses the detail's own subjectId, only when the first returned nothing and
        // that id differs from the one just tried.
        if (result.isEmpty() && detail != null && detail.subjectId.isNotBlank() && detail.subjectId != primarySubjectId) {
            result = repository.getStreamingResources(
                detail.subjectId,
                detail.detailPath.ifBlank { primaryDetailPath },
                season,
                episode
            )
        }

        // Last resort walks the other dubs in list order, skipping blank ids and the primary id.
        if (result.isEmpty()) {
            val fallbackDubs = detail?.dubs
                ?.filter { it.subjectId.isNotBlank() && it.subjectId != primarySubjectId }
                ?: emptyList()
            // Use the first other dub that returns any sources
            for (fallbackDub in fallbackDubs) {
                // A blank dub detailPath reuses the primary path.
                val fallbackResult = repository.getStreamingResources(
                    fallbackDub.subjectId,
                    fallbackDub.detailPath.ifBlank { primaryDetailPath },
                    season,
                    episode
                )
                // The first dub that returns any sources wins and becomes the selected dub, so the
                // language shown matches what plays.
                if (fallbackResult.isNotEmpty()) {
                    selectedDubState.value = fallbackDub
                    result = fallbackResult
                    break
                }
            }
        }

        // Stored even when empty, replacing the resources previously shown for another episode or
        // dub.
        resourcesState.value = result
        isResolvingStream.value = false

        // The same selection rule as the fast path. An all-blank or empty result ends in the toast
        // below, not the player.
        val selected = selectFastestPlayable(result)
        if (selected != null && selected.url.isNotBlank()) {
            playStream(onPlayClick, context, detailState, selectedDubState, selected, season, episode, startPos)
        } else {
            // Shown when every lookup returned nothing or only blank urls.
            android.widget.Toast.makeText(context, "Streaming sources are being updated. Please try again shortly.", android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
