/*
 * The Search tab: a search bar with a share button, then either the titles found for the query or,
 * while the query is empty, the titles recently opened from search. Typing waits 400 ms before
 * asking MovieRepository.search, so each pause runs one search. Opening a result stores it in
 * RecentSearchManager; recent titles can be removed one by one or all at once.
 */
package com.telmelin.app.ui.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.data.local.RecentSearchManager
import com.telmelin.app.data.model.SubjectSummary
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.ui.components.AppShareDialog
import com.telmelin.app.ui.components.ListStatus
import com.telmelin.app.ui.theme.AccentCyan
import com.telmelin.app.ui.theme.BgSurface
import com.telmelin.app.ui.theme.TextPrimary
import kotlinx.coroutines.delay

/**
 * Query, results and flags are kept with remember, so they start over when the screen leaves the
 * composition and comes back.
 */
@Composable
fun SearchScreen(
    repository: MovieRepository,
    onNavigate: (path: String, subjectId: String) -> Unit
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val searchQuery = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<SubjectSummary>>(emptyList()) }
    val isSearching = remember { mutableStateOf(false) }
    // The recent list is read from storage only on first composition. After that it changes only
    // where this screen assigns it, as in Clear all and remove.
    val recentItems = remember { mutableStateOf(RecentSearchManager.getRecentItems(context)) }
    val showShareDialog = remember { mutableStateOf(false) }
    // Trimming makes a query of only spaces count as empty, and lets "dune " and "dune" share one
    // effect key.
    val query = searchQuery.value.trim()

    // Each edit cancels the pending search and starts the wait again.
    LaunchedEffect(query) {
        // An empty query clears the results at once, with no wait and no request.
        if (query.isEmpty()) {
            results.value = emptyList()
            isSearching.value = false
            return@LaunchedEffect
        }
        // isSearching is raised before the delay, so the loading state covers the 400 ms wait as
        // well. Typing "dune" with short pauses starts four effects: the first three are cancelled
        // inside delay, and only "dune" reaches repository.search.
        isSearching.value = true
        delay(400L)
        results.value = repository.search(query)
        isSearching.value = false
    }

    // The Int argument is ignored. The summary is looked up in the current results by subjectId;
    // if none matches, nothing is saved, but onNavigate still runs.
    val onResultClick: (String, String, Int) -> Unit = { path, subjectId, _ ->
        results.value.firstOrNull { it.subjectId == subjectId }?.let {
            RecentSearchManager.saveClickedItem(context, it)
        }
        onNavigate(path, subjectId)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, end = 6.dp, top = 10.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the search field take all the width the share button leaves.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .background(BgSurface, RoundedCornerShape(20.dp))
                    .padding(horizontal = 6.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                SearchBar(searchQuery, focusManager)
            }
            // With no keys, one action object is kept for the screen's lifetime. It stays valid
            // because showShareDialog is the same state object on every recomposition.
            IconButton(onClick = remember { OpenShareDialogAction(showShareDialog) }) {
                Icon(Icons.Default.Share, contentDescription = "Share App", tint = AccentCyan)
            }
        }

        when {
            // The branches are tested in order. The recent list can appear only while the query is
            // empty, and search results only once a search has finished with at least one title.
            query.isEmpty() && recentItems.value.isEmpty() ->
                ListStatus("Search for movies, TV shows and anime.")
            query.isEmpty() -> {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Recent",
                        color = TextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.weight(1f)
                    )
                    // Both steps are needed: storage is cleared for later visits, and the
                    // in-memory list is emptied for this one, because it is not read again.
                    TextButton(onClick = {
                        RecentSearchManager.clearAll(context)
                        recentItems.value = emptyList()
                    }) {
                        Text("Clear all", color = AccentCyan, fontSize = 12.sp)
                    }
                }
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(118.dp),
                    contentPadding = PaddingValues(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // These items have no key, so the grid identifies the cards by position.
                    items(recentItems.value) { item ->
                        RemovableMediaCard(
                            item = item,
                            onClick = MediaClickAction(item) { path, subjectId, _ ->
                                // Opening it again moves it to the front of the recent list.
                                RecentSearchManager.saveClickedItem(context, item)
                                onNavigate(path, subjectId)
                            },
                            onRemove = {
                                RecentSearchManager.removeItem(context, item)
                                recentItems.value = RecentSearchManager.getRecentItems(context)
                            }
                        )
                    }
                }
            }
            // Loading and an empty answer share one ListStatus. The message is always passed, and
            // isLoading tells ListStatus which of the two states applies.
            isSearching.value || results.value.isEmpty() ->
                ListStatus("No results for \"$query\". Try another title.", isLoading = isSearching.value)
            else -> {
                val gridItems = results.value
                // The item content is rebuilt only when the results list changes. onResultClick is
                // not a key, but it reads results.value when tapped, so it still sees the current
                // list.
                val itemContent = remember(gridItems) { MediaCardItem(gridItems, onResultClick) }
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(118.dp),
                    contentPadding = PaddingValues(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Items are addressed by index, and itemContent is called with the grid's item
                    // scope as its first argument.
                    items(count = gridItems.size) { index -> itemContent(this, index) }
                }
            }
        }
    }

    // The dialog sits outside the Column and is shown whenever the flag is set; dismissing it
    // clears the flag.
    if (showShareDialog.value) {
        AppShareDialog(onDismiss = { showShareDialog.value = false })
    }
}
