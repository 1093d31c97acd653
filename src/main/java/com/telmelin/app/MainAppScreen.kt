/*
 * Builds the app's root screen: it keeps tab and details navigation in remembered state, routes
 * playback through an optional sponsor dialog, and layers startup dialogs over the content.
 * Navigation uses two stacks, tabBackStack for bottom-tab history and detailBackStack for nested
 * details pages, and one BackHandler unwinds them in a fixed priority before double-press-to-exit.
 * Playback requests either call onPlayVideo at once or are parked as a PendingPlayRequest until
 * the sponsor activity returns RESULT_OK. On TV devices a portal screen replaces the whole layout
 * and returns early, so the update check and Scaffold below it run only after the portal is
 * dismissed.
 */
package com.telmelin.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import com.telmelin.app.data.model.AppVersionInfo
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.ui.account.AccountScreen
import com.telmelin.app.ui.components.AppNoticeDialog
import com.telmelin.app.ui.components.AppShareDialog
import com.telmelin.app.ui.components.ReferralFirstLaunchDialog
import com.telmelin.app.ui.components.SponsorSupportDialog
import com.telmelin.app.ui.details.DetailsScreen
import com.telmelin.app.ui.downloads.DownloadsScreen
import com.telmelin.app.ui.explore.SearchScreen
import com.telmelin.app.ui.home.HomeScreen
import com.telmelin.app.ui.liveevents.LiveEventsScreen
import com.telmelin.app.ui.livetv.LiveTvScreen
import com.telmelin.app.ui.player.PlayerActivity
import com.telmelin.app.ui.sponsor.SponsorWebViewActivity
import com.telmelin.app.ui.theme.AccentCyan
import com.telmelin.app.ui.theme.AccentEmerald
import com.telmelin.app.ui.theme.BgDark
import com.telmelin.app.ui.theme.BgSurface
import com.telmelin.app.ui.theme.TextSecondary
import com.telmelin.app.update.AppUpdateManager
import com.telmelin.app.util.AppNoticePopupManager
import com.telmelin.app.util.DeviceUtils
import com.telmelin.app.util.ReferralManager
import com.telmelin.app.util.SponsorAdManager

/**
 * pendingDeepLink is a (detailPath, subjectId) pair and pendingShareDialog is a one-shot flag;
 * each is handed back through its clear callback once consumed. onPlayVideo receives the same
 * twelve playback arguments that a PendingPlayRequest stores.
 */
@Composable
fun MainAppScreen(
    repository: MovieRepository,
    pendingDeepLink: Pair<String, String>? = null,
    onClearDeepLink: () -> Unit = {},
    pendingShareDialog: Boolean = false,
    onClearShareDialog: () -> Unit = {},
    onPlayVideo: (
        url: String, title: String, subjectId: String, detailPath: String, coverUrl: String,
        seasonNum: Int, episodeNum: Int, startPositionMs: Long,
        dubLanguage: String?, dubSubjectId: String?, dubDetailPath: String?, dubName: String?
    ) -> Unit
) {
    val context = LocalContext.current
    // Null when the context is not a ComponentActivity, in which case every activity?.finish()
    // below does nothing.
    val activity = context as? ComponentActivity
    
    // Double back press tracking
    var lastBackPressedTime by remember { mutableLongStateOf(0L) }
    // Share, notice and launch-sponsor visibility live here as remembered flags; the manager
    // objects decide only whether they get set.
    val showAppShareModalState = remember { mutableStateOf(false) }
    var showAppShareModal by showAppShareModalState
    var showNoticePopup by remember { mutableStateOf(false) }
    var showAppLaunchSponsorDialog by remember { mutableStateOf(false) }
    var showReferralPrompt by remember {
        mutableStateOf(!ReferralManager.hasClaimed && !ReferralManager.hasPromptedFirstLaunch)
    }

    val configVersion = SponsorAdManager.configVersion
    // Both values key the effect below, so the notice/sponsor decision is taken again whenever
    // either version differs on a recomposition.
    val popupVersion = AppNoticePopupManager.popupVersion

    LaunchedEffect(configVersion, popupVersion) {
        // The notice popup has priority over the launch sponsor, and each run of the effect opens
        // at most one of them. Example: on the first run with the notice enabled, only the notice
        // is shown; a later version change reruns the effect, finds the notice already shown, and
        // can then open the launch sponsor.
        if (!AppNoticePopupManager.hasShownInCurrentSession && AppNoticePopupManager.isEnabled) {
            // The session flag is set before the dialog opens, so reruns of this effect do not
            // show the same popup twice in one session.
            AppNoticePopupManager.hasShownInCurrentSession = true
            showNoticePopup = true
        } else if (!SponsorAdManager.hasShownLaunchAdInSession && SponsorAdManager.isPlacementEnabled("app_launch")) {
            SponsorAdManager.hasShownLaunchAdInSession = true
            showAppLaunchSponsorDialog = true
        }
    }

    // ── Sponsor Ad System ──
    val pendingPlayRequestState = remember { mutableStateOf<PendingPlayRequest?>(null) }
    var pendingPlayRequest by pendingPlayRequestState

    val appLaunchSponsorLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored; however the launched activity ends, the launch sponsor
        // dialog closes.
        showAppLaunchSponsorDialog = false
    }

    // Launcher for the sponsor screen — plays the pending video when it returns RESULT_OK
    val sponsorActivityLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // Ad dismissed — play the pending video
            pendingPlayRequest?.let { req ->
                pendingPlayRequest = null
                onPlayVideo(
                    req.url, req.title, req.subjectId, req.detailPath, req.coverUrl,
                    req.seasonNum, req.episodeNum, req.startPositionMs,
                    req.dubLanguage, req.dubSubjectId, req.dubDetailPath, req.dubName
                )
            }
        } else {
            // Cancelled (back press) — don't play
            pendingPlayRequest = null
        }
    }

    // Smart lambda wrapper: checks sponsor placement before playing
    val triggerPlayWithSponsorCheck: (
        url: String, title: String, subjectId: String, detailPath: String, coverUrl: String,
        seasonNum: Int, episodeNum: Int, startPositionMs: Long,
        dubLanguage: String?, dubSubjectId: String?, dubDetailPath: String?, dubName: String?
    ) -> Unit = { url, title, subjectId, detailPath, coverUrl, seasonNum, episodeNum,
                 startPositionMs, dubLanguage, dubSubjectId, dubDetailPath, dubName ->
        if (!SponsorAdManager.isPlacementEnabled("player_start")) {
            // No sponsor — play directly
            onPlayVideo(url, title, subjectId, detailPath, coverUrl, seasonNum, episodeNum,
                startPositionMs, dubLanguage, dubSubjectId, dubDetailPath, dubName)
        } else {
            // Store pending request and show sponsor
            pendingPlayRequest = PendingPlayRequest(
                url, title, subjectId, detailPath, coverUrl, seasonNum, episodeNum,
                startPositionMs, dubLanguage, dubSubjectId, dubDetailPath, dubName,
                "player_start"
            )
        }
    }
    // This sponsor dialog does not wait for startupDialogsReady; it shows as soon as a
    // request is pending, over the TV portal too.
    val pendingPlaySponsorDialog: @Composable () -> Unit = {
        pendingPlayRequest?.let { request ->
            // Sponsor dialog shown before the pending playback starts
            LaunchedEffect(request.url) {
                // Keyed on the request URL, so a new request logs again while recompositions
                // of the same one do not.
                android.util.Log.d("TelmeLinSponsor", "Playing ${request.placementKey} ad URL: ${SponsorAdManager.getPlacementUrl(request.placementKey)}")
            }
            // Confirming launches the sponsor activity; RESULT_OK plays the stored request,
            // any other result drops it, and dismissing the dialog drops it without playing.
            SponsorSupportDialog(
                videoTitle = request.title,
                onSupportClick = {
                    sponsorActivityLauncher.launch(
                        android.content.Intent(context, SponsorWebViewActivity::class.java)
                            .putExtra("EXTRA_TARGET_URL", SponsorAdManager.getPlacementUrl(request.placementKey))
                    )
                },
                onCancel = {
                    pendingPlayRequest = null
                }
            )
        }
    }
    // ── End Sponsor Ad System ──

    LaunchedEffect(pendingShareDialog) {
        if (pendingShareDialog) {
            // Clearing the caller's flag lets it go back to true later, which changes this
            // effect's key and opens the share dialog again.
            showAppShareModal = true
            onClearShareDialog()
        }
    }
    
    var notificationPermissionResolved by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        )
    }

    // SDK_INT does not change while the app runs, so this conditional registration is composed the
    // same way on every recomposition.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Whatever the user chooses, the result only marks the request resolved, so a denial still
        // lets the startup dialogs appear.
        val permissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = { notificationPermissionResolved = true }
        )
        
        LaunchedEffect(Unit) {
            if (!notificationPermissionResolved) {
                // A 350 ms pause comes before the system prompt opens.
                kotlinx.coroutines.delay(350)
                try {
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } catch (e: Throwable) {
                    // If the launch throws, the request is marked resolved anyway, so the startup
                    // dialogs are not blocked for the rest of the session.
                    notificationPermissionResolved = true
                }
            }
        }
    }

    
    // Main state variables - Persist across tab selection using remember
    val currentTabState = remember { mutableStateOf<Screen>(Screen.Home) }
    var currentTab by currentTabState
    // Previously visited tabs, with the most recent last; back pops from the end.
    val tabBackStack = remember { mutableStateListOf<Screen>() }
    val activeDetailPathState = remember { mutableStateOf<String?>(null) }
    var activeDetailPath by activeDetailPathState
    val activeSubjectIdState = remember { mutableStateOf<String?>(null) }
    var activeSubjectId by activeSubjectIdState
    // Each entry is the details page that was open before the current one; a missing subjectId is
    // stored as "".
    val detailBackStack = remember { mutableStateListOf<Pair<String, String>>() } // pair<detailPath, subjectId>
    // The category a Home chip asked for; the Category tab opens on it.
    var selectedCategory by remember { mutableStateOf("Movies") }

    // Navigation goes through the top-level functions (MainAppState.kt) over these state objects,
    // the same ones the root package's callback classes change.
    fun navigateToDetails(path: String, subjectId: String) =
        navigateToDetails(detailBackStack, activeDetailPathState, activeSubjectIdState, path, subjectId)

    fun popDetails() = popDetails(detailBackStack, activeDetailPathState, activeSubjectIdState)

    fun switchTab(targetTab: Screen) = switchTab(tabBackStack, currentTabState, targetTab)

    // Handle pending deep link
    LaunchedEffect(pendingDeepLink) {
        // Same push as navigateToDetails, so back from a deep-linked page returns to the page that
        // was open.
        if (pendingDeepLink != null) {
            // Keep the currently open details page on the back stack
            if (activeDetailPath != null) {
                detailBackStack.add(activeDetailPath!! to (activeSubjectId ?: ""))
            }
            activeDetailPath = pendingDeepLink.first
            activeSubjectId = pendingDeepLink.second
            // Clearing the link lets the same link arrive again later and rerun this effect.
            onClearDeepLink()
        }
    }

    // Update checker states
    var updateInfo by remember { mutableStateOf<AppVersionInfo?>(null) }
    // Set only when the update check returns a result; it drives both update overlays, hides the
    // bottom bar for forced updates and holds back the startup dialogs.
    val showUpdateDialogState = remember { mutableStateOf(false) }
    var showUpdateDialog by showUpdateDialogState
    val coroutineScope = rememberCoroutineScope()

    // TV device support
    val isTvDevice = remember { DeviceUtils.isTvDevice(context) }
    val showTvPortalState = remember { mutableStateOf(isTvDevice) }
    var showTvPortal by showTvPortalState

    // Back handling for the forced update, back stacks and double-back-to-exit
    BackHandler(enabled = true) {
        // Priority: forced update, then details, then tab history, then TV portal, then Home, then
        // exit. During a forced update back never closes the overlay; two presses within 2000 ms
        // finish the activity. Example: presses at 0 and 1500 ms exit; at 0 and 2500 ms the second
        // press only shows the toast again and restarts the window.
        if (showUpdateDialog && updateInfo?.mustUpdate == true) {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastBackPressedTime < 2000L) {
                activity?.finish()
            } else {
                // lastBackPressedTime starts at 0, so the first press always shows the toast; both
                // exit branches share it.
                lastBackPressedTime = currentTime
                android.widget.Toast.makeText(context, "App update is required. Press back again to exit", android.widget.Toast.LENGTH_SHORT).show()
            }
        } else if (activeDetailPath != null) {
            // An open details page is handled before any tab change.
            popDetails()
        } else if (tabBackStack.isNotEmpty()) {
            // Returns to the previous tab without pushing the current one, so the history shrinks
            // with each back press.
            currentTab = tabBackStack.removeAt(tabBackStack.size - 1)
        } else if (isTvDevice && !showTvPortal) {
            // On TV device, back from main content returns to TV portal
            showTvPortal = true
        } else if (currentTab != Screen.Home) {
            // Covers a non-Home tab with an empty history, such as Search set directly from the TV
            // portal.
            currentTab = Screen.Home
        } else {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastBackPressedTime < 2000L) {
                activity?.finish()
            } else {
                lastBackPressedTime = currentTime
                android.widget.Toast.makeText(context, "Press back again to exit", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Show TV Portal if device is TV and portal is visible
    if (isTvDevice && showTvPortal) {
        com.telmelin.app.ui.tv.TvPortalScreen(
            onLiveTvClick = { channel, urlArg ->
                // Live TV playback from the TV portal
                val title = channel?.name ?: "Live TV"
                val key = if (SponsorAdManager.isPlacementEnabled("livetv")) "livetv" else null
                if (key != null) {
                    // With the "livetv" placement enabled, the stream is stored as a
                    // PendingPlayRequest with empty ids and season/episode 1 instead of being
                    // played.
                    pendingPlayRequest = PendingPlayRequest(
                        url = urlArg, title = title, subjectId = "", detailPath = "",
                        coverUrl = "", seasonNum = 1, episodeNum = 1, startPositionMs = 0L,
                        dubLanguage = null, dubSubjectId = null, dubDetailPath = null,
                        dubName = null, placementKey = key
                    )
                } else {
                    // Without a sponsor placement the player starts directly with only the stream
                    // URL and title, bypassing onPlayVideo.
                    val intent = android.content.Intent(context, PlayerActivity::class.java).apply {
                        putExtra("EXTRA_STREAM_URL", urlArg)
                        putExtra("EXTRA_VIDEO_TITLE", title)
                    }
                    context.startActivity(intent)
                }
            },
            onLiveSportClick = { event, selectedUrl ->
                // Live sport playback from the TV portal
                val finalUrl = if (selectedUrl.isNotBlank()) selectedUrl
                    else event.streamLinks.firstOrNull()?.url ?: ""
                if (finalUrl.isNotBlank()) {
                    // The license key comes from the link whose URL was chosen, falling back to
                    // the first link's key and then "". Example: a blank selectedUrl picks the
                    // first link's URL, so its own key is used.
                    val matchedSource = event.streamLinks.find { it.url == finalUrl }
                    val finalLicenseKey = matchedSource?.licenseKey ?: event.streamLinks.firstOrNull()?.licenseKey ?: ""
                    val intent = android.content.Intent(context, PlayerActivity::class.java).apply {
                        putExtra("EXTRA_STREAM_URL", finalUrl)
                        putExtra("EXTRA_VIDEO_TITLE", event.matchTitle)
                        putExtra("EXTRA_IS_LIVE_EVENT", true)
                        putExtra("EXTRA_LICENSE_KEY", finalLicenseKey)
                        // The full list of stream links and a one-event list are passed to the
                        // player as Gson JSON strings.
                        putExtra("EXTRA_SERVERS_JSON", com.google.gson.Gson().toJson(event.streamLinks))
                        putExtra("EXTRA_ALL_EVENTS_JSON", com.google.gson.Gson().toJson(listOf(event)))
                    }
                    context.startActivity(intent)
                } else {
                    // Reached only when no URL was chosen and the event has no links.
                    android.widget.Toast.makeText(context, "Match is upcoming. Live stream has not started yet.", android.widget.Toast.LENGTH_SHORT).show()
                }
            },
            onSearchClick = {
                // Navigate to search tab
                showTvPortal = false
                currentTab = Screen.Search
            },
            onDismiss = {
                // Dismiss TV portal and go to home
                showTvPortal = false
                currentTab = Screen.Home
            }
        )
        pendingPlaySponsorDialog()
        // While the portal shows, nothing below is composed; each time it is dismissed the update
        // check and the remembered state inside the overlays below enter composition afresh, so
        // the check runs again.
        return
    }

    // Check for updates
    LaunchedEffect(Unit) {
        try {
            // Only a non-null result opens a dialog; any exception is swallowed, so a failed check
            // leaves the app usable without an update prompt.
            val info = AppUpdateManager.checkForUpdate()
            if (info != null) {
                updateInfo = info
                showUpdateDialog = true
            }
        } catch (e: Exception) {
            // Ignore
        }
    }

    // Main Scaffold Container
    Scaffold(
        bottomBar = {
            if (!isTvDevice && activeDetailPath == null && (!showUpdateDialog || updateInfo == null || !updateInfo!!.mustUpdate)) {
                // Floating full-width premium dark navigation bar
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                ) {
                    // The bar is composed only on non-TV devices, with no details page open and no
                    // forced update showing; its height reaches the content through paddingValues.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        shape = RoundedCornerShape(24.dp),
                        color = Color(0xFF090E1A).copy(alpha = 0.96f),
                        shadowElevation = 8.dp,
                        border = androidx.compose.foundation.BorderStroke(
                            1.dp,
                            Brush.horizontalGradient(
                                listOf(
                                    Color.White.copy(alpha = 0.06f),
                                    AccentEmerald.copy(alpha = 0.45f),
                                    AccentCyan.copy(alpha = 0.45f),
                                    Color.White.copy(alpha = 0.06f)
                                )
                            )
                        )
                    ) {
                        remember { MainAppScreenTabContent(currentTabState, tabBackStack) }()
                    }
                }
            }
        },
        containerColor = BgDark,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        // Dispatch tabs with simple crossfade transitions
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = paddingValues.calculateBottomPadding())
        ) {
            // An open details page is drawn instead of the tab content, whatever currentTab holds.
            if (activeDetailPath != null) {
                DetailsScreen(
                    repository = repository,
                    detailPath = activeDetailPath!!,
                    subjectId = activeSubjectId ?: "",
                    onBackClick = MainAppScreenPopDetailsAction(detailBackStack, activeDetailPathState, activeSubjectIdState),
                    onPlayClick = { url, title, coverUrl, seasonNum, episodeNum, startPositionMs,
                               dubLanguage, dubSubjectId, dubDetailPath, dubName ->
                        triggerPlayWithSponsorCheck(
                            url, title, activeSubjectId ?: "", activeDetailPath ?: "", coverUrl,
                            seasonNum, episodeNum, startPositionMs,
                            dubLanguage, dubSubjectId, dubDetailPath, dubName
                        )
                    },
                    onNavigateToDownloads = {
                        detailBackStack.clear()
                        activeDetailPath = null
                        activeSubjectId = null
                        switchTab(Screen.Downloads)
                    }
                )
            } else {
                // Tabs fade over 220 ms; the lambda's tab is the state being drawn, which during a
                // fade can differ from currentTab.
                androidx.compose.animation.Crossfade(
                    targetState = currentTab,
                    animationSpec = androidx.compose.animation.core.tween(220),
                    label = "tabCrossfade"
                ) { tab ->
                    when (tab) {
                        Screen.Home -> {
                            HomeScreen(
                                repository = repository,
                                onNavigate = { path, sub ->
                                    navigateToDetails(path, sub)
                                },
                                onMediaClick = DetailNavigationAlt(detailBackStack, activeDetailPathState, activeSubjectIdState),
                                onPlayDirect = TriggerPlayForwarder(triggerPlayWithSponsorCheck),
                                onSearchClick = SwitchToSearchTab(tabBackStack, currentTabState),
                                onHistoryClick = { switchTab(Screen.History) },
                                onNavigateToLiveEvents = SwitchToLiveEventsTab(tabBackStack, currentTabState),
                                onSelectLiveEvent = PlayLiveSportEvent(context),
                                onCategoryClick = { category ->
                                    selectedCategory = category
                                    switchTab(Screen.Category)
                                }
                            )
                        }
                        Screen.Search -> {
                            SearchScreen(
                                repository = repository,
                                onNavigate = { path, sub ->
                                    navigateToDetails(path, sub)
                                }
                            )
                        }
                        Screen.Category -> {
                            // Category items supply only a path, so an empty subjectId is stored
                            // with them.
                            CategoryScreen(
                                repository = repository,
                                onNavigate = { path ->
                                    navigateToDetails(path, "")
                                },
                                initialCategory = selectedCategory
                            )
                        }
                        Screen.Favorites -> {
                            FavoritesScreen(
                                onNavigate = { path, sub ->
                                    navigateToDetails(path, sub)
                                }
                            )
                        }
                        Screen.History -> {
                            WatchHistoryScreen(
                                onNavigate = { path, sub ->
                                    navigateToDetails(path, sub)
                                }
                            )
                        }
                        // Details pages are drawn from activeDetailPath, so this value draws
                        // nothing here.
                        Screen.Details -> { /* Handled by activeDetailPath block above */ }
                        Screen.LiveEvents -> {
                            LiveEventsScreen(repository = repository, onPlayEvent = PlayLiveStream(context))
                        }
                        Screen.LiveTv -> {
                            LiveTvScreen(
                                onPlayStream = PlayLiveTvChannel(onPlayVideo, pendingPlayRequestState),
                                onResumeLast = PlayLastLiveChannel(context)
                            )
                        }
                        Screen.Downloads -> {
                            DownloadsScreen(
                                onPlayItem = PlayDownloadedItem(context),
                                onOpenDetails = DetailNavigation(detailBackStack, activeDetailPathState, activeSubjectIdState)
                            )
                        }
                        Screen.Account -> {
                            AccountScreen(
                                onShareApp = ShowAppShareModal(showAppShareModalState),
                                onOpenWatchHistory = { switchTab(Screen.History) },
                                onOpenMyList = { switchTab(Screen.Favorites) }
                            )
                        }
                    }
                }
            }

            // Force Update Overlay (Cannot dismiss)
            val forceUpdateInfo = updateInfo
            // The forced overlay is drawn after the content in the same Box with an opaque
            // background and zIndex 999, so it covers everything; back presses are handled by the
            // BackHandler.
            if (showUpdateDialog && forceUpdateInfo != null && forceUpdateInfo.mustUpdate) {
                val context = LocalContext.current
                // Remembered inside this branch, so it resets if the overlay leaves composition.
                val isDownloading = remember { mutableStateOf(false) }

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(BgDark)
                        .zIndex(999f)
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight(),
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(containerColor = BgSurface),
                        elevation = CardDefaults.cardElevation(defaultElevation = 14.dp),
                        border = BorderStroke(1.dp, Color(0xFFE50914).copy(alpha = 0.45f))
                    ) {
                        UpdateRequiredCard(forceUpdateInfo, isDownloading, context, activity)
                    }
                }
            }

            // Non-Forced Regular Update Dialog
            val regularUpdateInfo = updateInfo
            // Shown only for optional updates, so the mustUpdate checks inside always allow
            // dismissing.
            if (showUpdateDialog && regularUpdateInfo != null && !regularUpdateInfo.mustUpdate) {
                val context = LocalContext.current
                val isDownloadingState = remember { mutableStateOf(false) }
                val isDownloading by isDownloadingState

                AlertDialog(
                    onDismissRequest = DismissOptionalUpdate(regularUpdateInfo, showUpdateDialogState),
                    confirmButton = {
                        Button(
                            onClick = DownloadAndInstallAction(context, regularUpdateInfo, isDownloadingState, showUpdateDialogState),
                            enabled = !isDownloading,
                            colors = ButtonDefaults.buttonColors(containerColor = AccentEmerald),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            // A small spinner replaces the label while the download runs.
                            if (isDownloading) {
                                CircularProgressIndicator(
                                    color = Color.White,
                                    strokeWidth = 2.dp,
                                    modifier = Modifier.size(16.dp)
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text("Downloading...", color = Color.White)
                            } else {
                                Text("Update Now", color = Color.White)
                            }
                        }
                    },
                    dismissButton = if (!regularUpdateInfo.mustUpdate) {
                        { DismissUpdateButton(showUpdateDialogState) }
                    } else {
                        null
                    },
                    title = {
                        Text("New Update Available!", fontWeight = FontWeight.Bold, color = Color.White)
                    },
                    text = {
                        Column {
                            Text(
                                text = "Version ${regularUpdateInfo.versionName}:",
                                color = AccentEmerald,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = regularUpdateInfo.releaseNotes.orEmpty(),
                                color = TextSecondary,
                                fontSize = 13.sp,
                                lineHeight = 18.sp
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                text = "Would you like to update to the latest optimized build?",
                                color = Color.White,
                                fontSize = 13.sp
                            )
                            TextButton(onClick = BrowserDownloadAction(context, regularUpdateInfo, showUpdateDialogState)) {
                                OutlinedButtonLabel()
                            }
                        }
                    },
                    shape = RoundedCornerShape(16.dp),
                    containerColor = BgSurface,
                    properties = DialogProperties(
                        dismissOnBackPress = !regularUpdateInfo.mustUpdate,
                        dismissOnClickOutside = !regularUpdateInfo.mustUpdate
                    )
                )
            }

            // Pop-up modal for App Share card
            if (showAppShareModal) {
                AppShareDialog(
                    onDismiss = { showAppShareModal = false }
                )
            }

            // Startup dialogs wait until the notification request is resolved and no update dialog
            // is showing. Only one shows at a time: referral, then notice, then launch sponsor.
            // Example: with referral and notice both pending, the referral shows first and the
            // notice appears once it is dismissed.
            val startupDialogsReady = notificationPermissionResolved && !showUpdateDialog
            // The manager flags are checked again here, so a claim or first-launch prompt recorded
            // elsewhere hides the dialog.
            if (startupDialogsReady && showReferralPrompt && !ReferralManager.hasClaimed && !ReferralManager.hasPromptedFirstLaunch) {
                ReferralFirstLaunchDialog(onDismiss = { showReferralPrompt = false })
            } else if (startupDialogsReady && showNoticePopup) {
                AppNoticeDialog(onDismiss = { showNoticePopup = false })
            } else if (startupDialogsReady && showAppLaunchSponsorDialog) {
                LaunchedEffect(Unit) {
                    // Logs the placement URL once each time this branch enters composition.
                    android.util.Log.d("TelmeLinSponsor", "AppLaunch ad URL: ${SponsorAdManager.getPlacementUrl("app_launch")}")
                }
                // Confirming opens the sponsor page through appLaunchSponsorLauncher, whose result
                // closes this dialog; dismissing closes it without launching.
                SponsorSupportDialog(
                    videoTitle = "Acme Player VIP Access",
                    onSupportClick = {
                        appLaunchSponsorLauncher.launch(
                            android.content.Intent(context, SponsorWebViewActivity::class.java)
                                .putExtra("EXTRA_TARGET_URL", SponsorAdManager.getPlacementUrl("app_launch"))
                        )
                    },
                    onCancel = { showAppLaunchSponsorDialog = false }
                )
            }

            pendingPlaySponsorDialog()
        }
    }
}
