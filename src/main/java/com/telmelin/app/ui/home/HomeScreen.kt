/*
 * The Home tab: a top bar with search and history buttons, then one lazy list of the hero
 * banners, the category chips, Continue Watching, the live sports row and the feed sections.
 * Banners and sections come from HomeCacheManager first and are fetched again from the server
 * when that cache is missing, empty or expired; a non-empty answer replaces them and is cached.
 * Watch history is read again each time the screen resumes, so a title just played shows up on
 * return from the player.
 */
package com.telmelin.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telmelin.app.R
import com.telmelin.app.data.local.HomeCacheManager
import com.telmelin.app.data.local.WatchHistoryItem
import com.telmelin.app.data.model.BannerItem
import com.telmelin.app.data.model.HomeSection
import com.telmelin.app.data.model.LiveSportItem
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.ui.components.ListStatus
import com.telmelin.app.ui.components.SectionHeader
import com.telmelin.app.ui.theme.AccentCyan
import com.telmelin.app.ui.theme.AccentEmerald
import com.telmelin.app.ui.theme.TextPrimary
import com.telmelin.app.util.DeviceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The labels MovieRepository.getCategoryContent accepts, with the chip icon of each.
internal val HomeCategories = listOf("Movies", "TV Shows", "Anime", "Hindi Dub", "Bengali")
/**
 * Icons are matched to HomeCategories by index, so both lists must keep the same length and order.
 */
internal val HomeCategoryIcons = listOf("🎬", "📺", "⚡", "🇮🇳", "🇧🇩")

/**
 * onNavigate is the two-argument form of onMediaClick, which by default forwards to it.
 * onPlayDirect takes the same twelve playback arguments as MainAppScreen's onPlayVideo. A chip
 * tap passes its category label to onCategoryClick.
 */
@Composable
fun HomeScreen(
    repository: MovieRepository,
    onNavigate: (path: String, subjectId: String) -> Unit = { _, _ -> },
    onMediaClick: (String, String, Int) -> Unit = { path, subjectId, _ -> onNavigate(path, subjectId) },
    onPlayDirect: (
        String, String, String, String, String, Int, Int, Long, String?, String?, String?, String?
    ) -> Unit = { _, _, _, _, _, _, _, _, _, _, _, _ -> },
    onSearchClick: () -> Unit = HomeScreenNoOpAction,
    onHistoryClick: () -> Unit = HomeScreenNoOpAction,
    onNavigateToLiveEvents: () -> Unit = HomeScreenNoOpAction,
    onSelectLiveEvent: (LiveSportItem, List<LiveSportItem>) -> Unit = HomeScreenNoOpSelection,
    onCategoryClick: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The device check runs once per composition of the screen; card widths and paddings then
    // follow it.
    val isTvDevice = remember { DeviceUtils.isTvDevice(context) }
    val rowCardWidth = if (isTvDevice) 140.dp else 112.dp

    val banners = remember { mutableStateOf<List<BannerItem>>(emptyList()) }
    val sections = remember { mutableStateOf<List<HomeSection>>(emptyList()) }
    val recentHistory = remember { mutableStateOf<List<WatchHistoryItem>>(emptyList()) }
    val liveSports = remember { mutableStateOf<List<LiveSportItem>>(emptyList()) }
    // isLoading starts as true, so the status item shows loading until the first load ends.
    val isLoading = remember { mutableStateOf(true) }
    // No chip is selected on Home; a tap opens that category.
    val selectedCategoryIndex = remember { mutableStateOf(-1) }

    // The cache is read off the main thread first, so cached content can show at once. Live sports
    // then load in a child coroutine alongside the rest.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            banners.value = HomeCacheManager.getCachedBanners(context)
            sections.value = HomeCacheManager.getCachedSections(context)
        }
        val liveJob = launch { liveSports.value = repository.getLiveSports() }
        // A fetch runs if either list is empty or the cache has expired. For example, cached
        // banners with no sections still refetch both.
        if (banners.value.isEmpty() || sections.value.isEmpty() || HomeCacheManager.isCacheExpired(context)) {
            // Banners are fetched concurrently with the feed, and awaited only after the feed
            // returns.
            val freshBanners = async { fetchBanners(repository) }
            val freshSections = fetchHomeFeed(repository)
            val bannerList = freshBanners.await()
            // Only a non-empty answer replaces what is shown, so a failed or empty fetch leaves
            // the cached content on screen.
            if (bannerList.isNotEmpty()) banners.value = bannerList
            if (freshSections.isNotEmpty()) sections.value = freshSections
            withContext(Dispatchers.IO) {
                HomeCacheManager.saveHomeCache(context, bannerList, freshSections)
            }
        }
        // Loading ends without waiting for live sports; that row appears whenever its list
        // arrives.
        isLoading.value = false
        liveJob.join()
    }

    // The index starts at -1, and getOrNull(-1) is null, so nothing fires on first composition.
    // When the chip row sets index 2, onCategoryClick gets "Anime". The effect runs again only
    // when the index changes.
    LaunchedEffect(selectedCategoryIndex.value) {
        HomeCategories.getOrNull(selectedCategoryIndex.value)?.let(onCategoryClick)
    }

    // addObserver brings a new observer up to the owner's current state. If the screen is already
    // resumed, ON_RESUME arrives right away, and that is the first history load.
    // HomeScreenObserverDisposable gets the owner and observer as this effect's dispose result.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The history read runs on IO in the screen's own scope, which is cancelled when
                // HomeScreen leaves the composition.
                scope.launch {
                    recentHistory.value = withContext(Dispatchers.IO) { fetchHistory(context) }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        HomeScreenObserverDisposable(lifecycleOwner, observer)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 16.dp, end = 6.dp, top = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.app_name),
                color = AccentEmerald,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onSearchClick) {
                Icon(Icons.Default.Search, contentDescription = "Search", tint = TextPrimary)
            }
            IconButton(onClick = onHistoryClick) {
                Icon(Icons.Default.History, contentDescription = "Watch History", tint = TextPrimary)
            }
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 16.dp)
        ) {
            // The hero item's content is built from the banners state object, so new banners
            // recompose it without a new item.
            item(key = "hero_banner", content = heroBannerItemContent(onMediaClick, banners))
            item(key = "categories") {
                CategoryRowItem(HomeCategories, selectedCategoryIndex, HomeCategoryIcons)
            }
            if (recentHistory.value.isNotEmpty()) {
                item(key = "continue_watching") {
                    // The history list is passed as its state object and not as a key, so a fresh
                    // history recomposes the row without rebuilding this object.
                    val continueWatching = remember(isTvDevice, onMediaClick, onPlayDirect) {
                        ContinueWatchingItem(isTvDevice, onMediaClick, onPlayDirect, recentHistory)
                    }
                    continueWatching(this)
                }
            }
            if (liveSports.value.isNotEmpty()) {
                item(key = "live_sports") {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(modifier = Modifier.weight(1f)) { SectionHeader("Live Sports") }
                            // The click object is rebuilt only when the callback itself changes.
                            TextButton(onClick = remember(onNavigateToLiveEvents) {
                                OnNavigateToLiveEventsClick(onNavigateToLiveEvents)
                            }) {
                                Text("See all", color = AccentCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = if (isTvDevice) 24.dp else 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // LiveSportsRowContent returns a function of the row's LazyListScope,
                            // which is applied here to add the cards; it is built again on each
                            // recomposition.
                            LiveSportsRowContent(liveSports, onSelectLiveEvent)(this)
                        }
                    }
                }
            }
            // Banner-only sections have no posters; their items are the hero banners' kind.
            val feedSections = sections.value.filter { !it.subjects.isNullOrEmpty() }
            // Keys come from HomeSectionTitleKey. LazyColumn throws on duplicate keys, so each
            // shown section needs a distinct key that does not clash with the fixed keys above.
            itemsIndexed(feedSections, key = HomeSectionTitleKey) { index, _ ->
                HomeSectionItem(feedSections, index, isTvDevice, rowCardWidth, onMediaClick)
            }
            // The status item is shown only when no section has posters. It shows loading while
            // the first load runs, then the connection message.
            if (feedSections.isEmpty()) {
                item(key = "status") {
                    ListStatus("Couldn't load titles. Check your connection and try again.", isLoading = isLoading.value)
                }
            }
        }
    }
}
