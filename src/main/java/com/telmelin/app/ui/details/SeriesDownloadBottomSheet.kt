/*
 * Shows a bottom sheet where the user picks a dub, a season, a resolution and a set of episodes of
 * a series, then queues those episodes for download, after a sponsor activity reports success when
 * the download placement is enabled. All choices live in remembered Compose state. The Download
 * button copies the chosen episodes into a pending list and either opens the sponsor dialog, whose
 * launcher's OK result calls executeSeriesDownloadBatch, or calls it at once. The batch resolves one stream per episode through the repository,
 * trying several fallbacks, and hands each stream to MediaDownloadManager before closing the sheet
 * and reporting a count. A second sponsor path unlocks three concurrent downloads, and a
 * battery-optimization dialog may be requested after a successful batch.
 */
package com.telmelin.app.ui.details

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.data.local.MediaDownloadManager
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.SeasonInfo
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.ui.components.BackgroundDownloadPermissionDialog
import com.telmelin.app.ui.components.SponsorSupportDialog
import com.telmelin.app.ui.theme.accentCyan
import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.bgCard
import com.telmelin.app.ui.theme.bgSurface
import com.telmelin.app.ui.theme.textMuted
import com.telmelin.app.util.BackgroundDownloadHelper
import com.telmelin.app.util.ReferralManager
import kotlinx.coroutines.launch

/**
 * initialSeason and initialDub only seed the remembered selections on first composition. Later
 * changes to these arguments do not reset what the user picked. onDismiss is called by the close
 * button, by a sheet dismiss request and by the batch once it finishes, or by the background
 * prompt the batch raises once that is answered.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeriesDownloadBottomSheet(
    detail: SubjectDetail,
    repository: MovieRepository,
    initialSeason: Int = 1,
    initialDub: DubInfo? = null,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The batch coroutine runs in this composition-bound scope, so it is cancelled if the sheet
    // leaves composition before every episode has been processed.
    val coroutineScope = rememberCoroutineScope()
    
    // A null season list becomes empty. The season dropdown is then hidden, and the episode list
    // comes from the null-season branch below.
    val availableSeasons: List<SeasonInfo> = detail.seasons ?: emptyList()
    
    // The requested season is kept only if it exists in the list. Otherwise the first listed
    // season is used, and 1 when there are none. Example: with seasons [2, 3] and initialSeason 1,
    // the selection starts at 2.
    val selectedSeasonNumber = remember { mutableIntStateOf(
        if (availableSeasons.any { it.seasonNumber == initialSeason }) initialSeason else availableSeasons.firstOrNull()?.seasonNumber ?: 1
    ) }
    
    val showSeasonMenu = remember { mutableStateOf(false) }
    
    // Audio Selection
    val availableAudios = detail.dubs ?: emptyList()
    // Default audio is chosen in order: the passed dub, then the first dub flagged original ==
    // true, then the first dub, then null. When it is null the picker label reads "Audio".
    val selectedAudio = remember { mutableStateOf(initialDub ?: availableAudios.find { it.original == true } ?: availableAudios.firstOrNull()) }
    val showAudioMenu = remember { mutableStateOf(false) }
    
    // Resolution Selection
    val resolutions = listOf(480, 720, 1080)
    // Must be one of the values in resolutions so that one quality tile shows as selected. The
    // batch still falls back when no stream matches this value.
    val selectedResolution = remember { mutableIntStateOf(720) } // Default 720p
    
    // Calculate episodes for selected season
    val activeSeason = availableSeasons.find { it.seasonNumber == selectedSeasonNumber.intValue } ?: availableSeasons.firstOrNull()
    // Recomputed only when the active season object changes. Switching season rebuilds the list,
    // and the LaunchedEffect below sees the new key.
    val allEpisodes = remember(activeSeason) {
        val maxEp = activeSeason?.maxEp ?: 1
        val allEpStr = activeSeason?.allEp ?: ""
        if (allEpStr.isNotBlank()) {
            // Tokens that do not parse, or that are zero or negative, are dropped. Example: "1,
            // 2,x,0,5" gives [1, 2, 5]. If allEp is blank, the list is 1..maxEp (maxEp defaults to
            // 1), and a maxEp of 0 gives an empty list.
            allEpStr.split(",").mapNotNull { it.trim().toIntOrNull() }.filter { it > 0 }
        } else {
            (1..maxEp).toList()
        }
    }
    
    // Holds episode numbers, not indexes. Each row toggles its own number, and Select All replaces
    // the whole contents.
    val selectedEpisodes = remember { mutableStateListOf<Int>() }
    
    // Episodes waiting for the sponsor unlock before they are queued
    val pendingDownloadIds = remember { mutableStateOf<List<Int>>(emptyList()) }
    // Guards the one-time auto-selection. It stays true afterwards, so a later season change does
    // not reselect anything; the season picker clears the list instead.
    val initialSelectionDone = remember { mutableStateOf(false) }
    
    // Automatically select the first episode the first time episodes are available
    LaunchedEffect(allEpisodes) {
        // Runs on first composition and again whenever allEpisodes changes. It acts only while the
        // flag is false and there is at least one episode, and then selects exactly the first one.
        if (!initialSelectionDone.value && allEpisodes.isNotEmpty()) {
            selectedEpisodes.clear()
            selectedEpisodes.add(allEpisodes.first())
            initialSelectionDone.value = true
        }
    }
    
    // Batch downloading state
    val isDownloadingBatch = remember { mutableStateOf(false) }
    
    // Sponsor and permission dialog states
    val showSponsorDialog = remember { mutableStateOf(false) }
    val showTurboUnlockDialog = remember { mutableStateOf(false) }
    val showBackgroundPermissionDialog = remember { mutableStateOf(false) }
    
    // Reads pendingDownloadIds.value at call time, not when the lambda is built. It therefore
    // queues the list captured when Download was pressed, even if the selection changed while the
    // sponsor activity was open.
    val startSeriesDownloadInternal = {
        executeSeriesDownloadBatch(
            context = context,
            detail = detail,
            coroutineScope = coroutineScope,
            isDownloadingBatch = isDownloadingBatch,
            selectedAudio = selectedAudio,
            selectedSeasonNumber = selectedSeasonNumber,
            repository = repository,
            onDismiss = onDismiss,
            selectedResolution = selectedResolution,
            showBackgroundPermissionDialog = showBackgroundPermissionDialog,
            epsToDownload = pendingDownloadIds.value
        )
    }
    
    // Only an OK result unlocks turbo and switches to three concurrent downloads. Any other result
    // code leaves the turbo dialog open and the setting unchanged.
    val turboSponsorLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            showTurboUnlockDialog.value = false
            // Persists the unlock, so later compositions show "3 at a time" without "(Locked)",
            // and a click on the turbo option switches mode directly instead of opening the
            // dialog.
            com.telmelin.app.data.local.MediaDownloadManager.unlockTurbo(context)
            com.telmelin.app.data.local.MediaDownloadManager.setMaxConcurrentDownloads(context, 3)
            android.widget.Toast.makeText(context, "🎉 3 Simultaneous Downloads Unlocked!", android.widget.Toast.LENGTH_LONG).show()
        }
    }
    
    // Helper to launch sponsor content and unlock
    val sponsorLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The sponsor dialog is closed before the batch starts. If the result is not OK,
            // nothing is queued and the dialog stays visible.
            showSponsorDialog.value = false
            startSeriesDownloadInternal()
        }
    }

    // Every dialog below is placed inside the sheet content after the main column. Each one is
    // shown only while its boolean flag is true.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = bgSurface
    ) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Top header row: "Download" + Close button
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Download",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
            
            // Source note
            Text(
                text = "Resources Uploaded by Media CDN etc. ⓘ",
                color = textMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 14.dp)
            )
            
            // Top filters row: 2 dropdowns side by side
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Audio Dub Select Box
                if (availableAudios.isNotEmpty()) {
                    // Each picker takes weight 1f in the row. When only one of the two pickers is
                    // present, it fills the full width.
                    Box(modifier = Modifier.weight(1f)) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(bgCard, RoundedCornerShape(10.dp))
                                .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                                .clickable { showAudioMenu.value = true }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Shows the dub's lanName, and "Audio" when no dub is selected or the
                            // name is null.
                            Text(
                                text = selectedAudio.value?.lanName ?: "Audio",
                                color = Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1
                            )
                            Icon(
                                Icons.Default.KeyboardArrowDown,
                                contentDescription = "Select Audio",
                                tint = textMuted,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                        
                        DropdownMenu(
                            expanded = showAudioMenu.value,
                            onDismissRequest = { showAudioMenu.value = false },
                            modifier = Modifier.background(bgCard)
                        ) {
                            // Picking a dub changes only the ids and paths the batch requests
                            // first. The season and episode list are not touched.
                            DubDropdownContent(availableAudios, selectedAudio, showAudioMenu)(this)
                        }
                    }
                }
                
                // Season Select Box
                if (availableSeasons.isNotEmpty()) {
                    Box(modifier = Modifier.weight(1f)) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(bgCard, RoundedCornerShape(10.dp))
                                .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                                .clickable { showSeasonMenu.value = true }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // %02d pads to two digits, so season 3 shows as "Season 03". The same
                            // padding is used in the season list, the episode labels and the
                            // queued titles.
                            Text(
                                text = "Season ${String.format("%02d", selectedSeasonNumber.intValue)}",
                                color = Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Icon(
                                Icons.Default.KeyboardArrowDown,
                                contentDescription = "Select Season",
                                tint = textMuted,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                        
                        DropdownMenu(
                            expanded = showSeasonMenu.value,
                            onDismissRequest = { showSeasonMenu.value = false },
                            modifier = Modifier.background(bgCard)
                        ) {
                            // Picking a season changes activeSeason, which recomputes allEpisodes.
                            // Another season's episode numbers are cleared from the selection.
                            availableSeasons.forEach { season ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            text = "Season ${String.format("%02d", season.seasonNumber)}",
                                            color = Color.White,
                                            fontSize = 13.sp
                                        )
                                    },
                                    onClick = {
                                        if (season.seasonNumber != selectedSeasonNumber.intValue) selectedEpisodes.clear()
                                        selectedSeasonNumber.intValue = season.seasonNumber
                                        showSeasonMenu.value = false
                                    }
                                )
                            }
                        }
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(14.dp))
            
            // Quality selection row: 3 grid slots for 480p, 720p, 1080p
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // isSelected is recomputed for each tile on every recomposition, so exactly one
                // tile is highlighted when the selected value is in the list.
                resolutions.forEach { res ->
                    val isSelected = selectedResolution.intValue == res
                    // The unselected background uses a two-stop gradient of the same color,
                    // because background here takes a Brush in both branches.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                if (isSelected) Brush.horizontalGradient(listOf(accentEmerald, accentCyan))
                                else Brush.linearGradient(listOf(bgCard, bgCard))
                            )
                            .border(
                                width = 1.dp,
                                color = if (isSelected) Color.Transparent else Color.White.copy(alpha = 0.08f),
                                shape = RoundedCornerShape(8.dp)
                            )
                            .clickable(onClick = SelectResolutionAction(res, selectedResolution))
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "${res}P",
                            color = if (isSelected) Color.Black else textMuted,
                            fontSize = 13.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold
                        )
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // Season episodes list title with Select All trigger
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Season ${String.format("%02d", selectedSeasonNumber.intValue)} Episodes (${allEpisodes.size})",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                
                // Compares counts only. Example: with 8 episodes and all 8 numbers selected, the
                // label reads "Deselect All" and a tap empties the selection.
                val allSelected = selectedEpisodes.size == allEpisodes.size
                Text(
                    text = if (allSelected) "Deselect All" else "Select All",
                    color = accentEmerald,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    // Both branches clear first. Select All therefore replaces the selection
                    // with exactly allEpisodes and never appends duplicates.
                    modifier = Modifier
                        .clickable(onClick = SelectAllEpisodesAction(selectedEpisodes, allEpisodes))
                        .padding(4.dp)
                )
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // Episodes List View
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .heightIn(max = 280.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Items are keyed by position. Each row reads selection membership on
                // recomposition, so a toggle recolors it.
                items(allEpisodes) { episodeNumber ->
                    val isEpisodeSelected = selectedEpisodes.contains(episodeNumber)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (isEpisodeSelected) accentEmerald.copy(alpha = 0.15f) else bgCard)
                            // isEpisodeSelected was captured when the row was composed. The click
                            // toggles from that value: a selected number is removed, and any other
                            // number is added.
                            .clickable(onClick = ToggleEpisodeAction(isEpisodeSelected, selectedEpisodes, episodeNumber))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Episode 7 of season 2 shows as "S02E07". This matches the title format
                        // the batch builds for queued downloads.
                        Text(
                            text = "S${String.format("%02d", selectedSeasonNumber.intValue)}E${String.format("%02d", episodeNumber)}",
                            color = if (isEpisodeSelected) Color.White else textMuted,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                        // Shows the resolution the user requested, not the stream actually found.
                        // The batch may queue a different quality when no stream matches.
                        Text(
                            text = "${selectedResolution.intValue}P",
                            color = textMuted,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(14.dp))
            
            // Choose Download Mode
            val maxConcurrent = com.telmelin.app.data.local.MediaDownloadManager.maxConcurrentFlow.collectAsState()
            // Read directly rather than collected, so it is refreshed only when this part of the
            // sheet recomposes for some other reason.
            val isTurboUnlocked = com.telmelin.app.data.local.MediaDownloadManager.isTurboUnlocked(context)
            
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    "Download Mode:",
                    color = textMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
                
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Option 1 (Standard / Free)
                    val isStandard = maxConcurrent.value == 1
                    // Switching to one download at a time is never gated. It calls
                    // MediaDownloadManager directly, and the highlight follows maxConcurrentFlow.
                    Surface(
                        modifier = Modifier.clickable {
                            com.telmelin.app.data.local.MediaDownloadManager.setMaxConcurrentDownloads(context, 1)
                        },
                        shape = RoundedCornerShape(8.dp),
                        color = if (isStandard) accentEmerald.copy(alpha=0.2f) else Color.White.copy(alpha=0.05f),
                        border = BorderStroke(1.dp, if (isStandard) accentEmerald else Color.White.copy(alpha = 0.1f))
                    ) {
                        Text(
                            text = "1 at a time",
                            color = if (isStandard) accentEmerald else textMuted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                        )
                    }
                    
                    // Option 2 (Turbo / 3 Simultaneous - Locked)
                    val isTurbo = maxConcurrent.value == 3
                    // Highlighted only when the collected limit equals 3. Any other value leaves
                    // both chips unhighlighted.
                    Surface(
                        modifier = Modifier.clickable {
                            // Unlock status is re-read at click time. Either an unlocked device or
                            // a premium user switches straight to 3, and everyone else gets the
                            // turbo sponsor dialog.
                            if (com.telmelin.app.data.local.MediaDownloadManager.isTurboUnlocked(context) || com.telmelin.app.util.ReferralManager.isUserPremium()) {
                                com.telmelin.app.data.local.MediaDownloadManager.setMaxConcurrentDownloads(context, 3)
                            } else {
                                showTurboUnlockDialog.value = true
                            }
                        },
                        shape = RoundedCornerShape(8.dp),
                        color = if (isTurbo) accentCyan.copy(alpha=0.25f) else Color.White.copy(alpha=0.05f),
                        border = BorderStroke(1.dp, if (isTurbo) accentCyan else Color.White.copy(alpha = 0.1f))
                    ) {
                        // Adds "(Locked)" only based on the local unlock flag. Premium status is
                        // not considered in this label.
                        Text(
                            text = if (isTurboUnlocked) "3 at a time" else "3 at a time (Locked)",
                            color = if (isTurbo) accentCyan else textMuted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                        )
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(10.dp))
            
            // Download button
            val canDownload = selectedEpisodes.isNotEmpty() && !isDownloadingBatch.value
            // The click snapshots the selection into pendingDownloadIds. When the download
            // placement is enabled it opens the sponsor dialog, and only an OK sponsor result
            // starts the batch; otherwise, as for a single download, the batch starts at once.
            Button(
                onClick = {
                    pendingDownloadIds.value = selectedEpisodes.toList()
                    if (com.telmelin.app.util.SponsorAdManager.isPlacementEnabled("download_single")) showSponsorDialog.value = true
                    else startSeriesDownloadInternal()
                },
                enabled = canDownload,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accentEmerald,
                    disabledContainerColor = accentEmerald.copy(alpha = 0.4f)
                )
            ) {
                // The count is the live selection size. The pending list is snapshotted only when
                // the button is pressed.
                Text(
                    text = if (isDownloadingBatch.value) "Preparing..." else "Download ${selectedEpisodes.size} Episodes",
                    color = Color.Black,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        
        // Sponsor Unlock Dialog triggered when downloading
        if (showSponsorDialog.value) {
            // Uses the unpadded season number, so season 2 appears as "(S2)", unlike the padded
            // labels elsewhere.
            val seriesTitle = "${detail.title} (S${selectedSeasonNumber.intValue})"
            // Dismissing the dialog only hides it. pendingDownloadIds keeps its value until the
            // next Download press overwrites it.
            SponsorSupportDialog(
                videoTitle = seriesTitle,
                onSupportClick = {
                    sponsorLauncher.launch(com.telmelin.app.ui.components.SponsorIntent(context))
                },
                onCancel = {
                    showSponsorDialog.value = false
                }
            )
        }
        
        // Turbo Download Unlock Sponsor Dialog
        if (showTurboUnlockDialog.value && !com.telmelin.app.util.ReferralManager.isUserPremium()) {
            // Also hidden for premium users even if the flag is set, because their turbo click
            // sets the limit directly.
            SponsorSupportDialog(
                videoTitle = "3 Simultaneous Downloads",
                onSupportClick = {
                    turboSponsorLauncher.launch(com.telmelin.app.ui.components.SponsorIntent(context))
                },
                onCancel = HideTurboUnlockDialog(showTurboUnlockDialog)
            )
        }
        
        // Background download permission dialog
        if (showBackgroundPermissionDialog.value) {
            // Both choices close the dialog and record the prompt, as on the details screen;
            // enabling also opens the system battery-optimization request. The sheet, kept open
            // for the prompt after its batch, closes with it.
            BackgroundDownloadPermissionDialog(
                onConfirm = { OpenBackgroundPermissionSettings(context, showBackgroundPermissionDialog)(); onDismiss() },
                onDismiss = { DismissBackgroundPermissionDialog(context, showBackgroundPermissionDialog)(); onDismiss() }
            )
        }
    }
}

/**
 * Takes the state holders themselves, not their values. isDownloadingBatch and
 * showBackgroundPermissionDialog are written back, and selectedResolution is read again for every
 * episode inside the coroutine.
 */
private fun executeSeriesDownloadBatch(
    context: Context,
    detail: SubjectDetail,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    isDownloadingBatch: MutableState<Boolean>,
    selectedAudio: MutableState<DubInfo?>,
    selectedSeasonNumber: MutableIntState,
    repository: MovieRepository,
    onDismiss: () -> Unit,
    selectedResolution: MutableIntState,
    showBackgroundPermissionDialog: MutableState<Boolean>,
    epsToDownload: List<Int>
) {
    // An empty pending list shows a toast and returns before the busy flag is set, so the button
    // stays enabled.
    if (epsToDownload.isEmpty()) {
        android.widget.Toast.makeText(context, "No episodes selected for download.", android.widget.Toast.LENGTH_SHORT).show()
        return
    }
    
    // Set synchronously, before the coroutine starts. The button shows "Preparing..." and is
    // disabled on the next recomposition.
    isDownloadingBatch.value = true
    // A blank or missing dub subjectId falls back to the series' own subjectId. The path on the
    // next line follows the same rule independently.
    val alternateId = selectedAudio.value?.subjectId?.takeIf { it.isNotBlank() } ?: detail.subjectId
    val alternatePath = selectedAudio.value?.detailPath?.takeIf { it.isNotBlank() } ?: detail.detailPath
    val seriesTitle = detail.title
    // The season is captured once, so changing the season picker mid-batch does not affect
    // episodes already queued in this run.
    val currentSeason = selectedSeasonNumber.intValue
    
    // Episodes are processed one after another. Each repository call finishes before the next
    // episode starts, so a batch of N episodes makes at least N sequential requests.
    coroutineScope.launch {
        var successCount = 0
        // Follows the order of the pending list, which is the order in which the user selected the
        // episodes, not episode order.
        for (ep in epsToDownload) {
            val episodeTitle = "$seriesTitle S${String.format("%02d", currentSeason)}E${String.format("%02d", ep)}"
            
            // Any exception for one episode is caught below, and the loop moves on to the next
            // episode without counting it.
            try {
                // Fetch resources from repository
                var resources: List<StreamResource> = repository.getStreamingResources(alternateId, alternatePath, currentSeason, ep)
                
                // First fallback: the series' own subject and path. When no dub is selected, this
                // repeats the same request.
                if (resources.isEmpty()) {
                    // Retry with the series' own subject
                    resources = repository.getStreamingResources(detail.subjectId, detail.detailPath, currentSeason, ep)
                }
                
                // Second fallback: each other dub with a non-blank subjectId different from the
                // one already tried, in list order, stopping at the first that returns streams.
                if (resources.isEmpty()) {
                    // Try alternate dubs if selected one failed
                    val alternateDubs = detail.dubs?.filter { it.subjectId.isNotBlank() && it.subjectId != alternateId } ?: emptyList()
                    for (dub in alternateDubs) {
                        // A dub with a blank detailPath borrows the selected dub's path, or the
                        // series' path.
                        val dubDetailPath = dub.detailPath.ifBlank { alternatePath }
                        val altResources = repository.getStreamingResources(dub.subjectId, dubDetailPath, currentSeason, ep)
                        if (altResources.isNotEmpty()) {
                            resources = altResources
                            break
                        }
                    }
                }
                
                // An exact resolution match wins. Otherwise the highest resolution is used,
                // treating a missing one as 720. Example: with streams at 480 and 1080 and 720
                // requested, 1080 is queued.
                val preferredResource = resources.find { it.resolution == selectedResolution.intValue }
                    ?: resources.maxByOrNull { it.resolution ?: 720 }
                    ?: resources.firstOrNull()
                
                // An episode counts as a success only when a stream with a non-blank url was
                // found. Otherwise it is skipped silently.
                if (preferredResource != null && preferredResource.url.isNotBlank()) {
                    // Absolute http or https urls are used as they are. Relative ones are joined
                    // to a fixed base with exactly one slash, so "/a.mp4" and "a.mp4" both become
                    // base + "/a.mp4".
                    val streamUrl = if (preferredResource.url.startsWith("http://") || preferredResource.url.startsWith("https://")) {
                        preferredResource.url
                    } else {
                        val baseUrl = "https://media.example"
                        if (preferredResource.url.startsWith("/")) {
                            "$baseUrl${preferredResource.url}"
                        } else {
                            "$baseUrl/${preferredResource.url}"
                        }
                    }
                    
                    // Registers the download under the selected dub's id and path, even when the
                    // stream came from the series or another dub. quality is the stream's
                    // resolution, and the requested one if it has none, for example "1080p".
                    MediaDownloadManager.startDownload(
                        context = context,
                        subjectId = alternateId,
                        detailPath = alternatePath,
                        title = episodeTitle,
                        coverUrl = detail.coverUrl,
                        quality = "${preferredResource.resolution ?: selectedResolution.intValue}p",
                        downloadUrl = streamUrl,
                        isSeries = true,
                        seriesTitle = seriesTitle,
                        seasonNum = currentSeason,
                        episodeNum = ep
                    )
                    // Counts queued episodes for the summary toast. The download itself runs
                    // inside MediaDownloadManager.
                    successCount++
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // The sheet closed: the batch ends here, with no summary toast.
                throw e
            } catch (e: Exception) {
                // The exception is only printed, and the episode is left out of successCount.
                e.printStackTrace()
            }
        }
        
        // Cleared only after the whole loop finishes. The sheet is then dismissed, whether or not
        // any episode was queued, once the background prompt below, which lives in it, is answered.
        isDownloadingBatch.value = false
        
        // With at least one success, the toast gives the count and the current mode. With none, a
        // single failure toast covers every episode.
        if (successCount > 0) {
            // The mode in the toast is read now, so a change made while the batch ran is
            // reflected. Any value other than 3 is reported as one at a time.
            val maxCon = MediaDownloadManager.getMaxConcurrentDownloads(context)
            val msg = if (maxCon == 3) "3 at a time" else "1 at a time"
            android.widget.Toast.makeText(context, "$successCount episodes queued for download ($msg)!", android.widget.Toast.LENGTH_LONG).show()
            // Check if we should request optimization whitelist
            if (!BackgroundDownloadHelper.isBatteryOptimizationIgnored(context) && !BackgroundDownloadHelper.hasPromptedInitialPermission(context)) {
                // Requested only when the app is still subject to battery optimization and the
                // initial prompt has not been recorded by BackgroundDownloadHelper.
                showBackgroundPermissionDialog.value = true
            }
        } else {
            // Shown when no episode yielded a usable stream, including when every attempt threw an
            // exception.
            android.widget.Toast.makeText(context, "Streaming resources unavailable for selected episodes. Please try another quality or dub.", android.widget.Toast.LENGTH_LONG).show()
        }
        if (!showBackgroundPermissionDialog.value) onDismiss()
    }
}
