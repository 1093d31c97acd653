/*
 * Browses one catalogue category at a time: the category chips on top, then the titles of the
 * selected category in rows of poster cards. Pages come from MovieRepository.getCategoryContent
 * and the next one is requested when the list is scrolled near its end, until a page comes back
 * empty. Choosing another chip starts again from page one.
 */
package com.telmelin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.data.model.SubjectSummary
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.ui.components.ListStatus
import com.telmelin.app.ui.components.MediaCard
import com.telmelin.app.ui.home.CategoryRowItem
import com.telmelin.app.ui.home.HomeCategories
import com.telmelin.app.ui.home.HomeCategoryIcons
import com.telmelin.app.ui.home.HomeRowKey
import com.telmelin.app.ui.theme.TextPrimary
import com.telmelin.app.util.DeviceUtils

/**
 * onNavigate receives the card's detail path only. initialCategory is one of HomeCategories; any
 * other label opens the first.
 */
@Composable
fun CategoryScreen(
    repository: MovieRepository,
    onNavigate: (path: String) -> Unit,
    initialCategory: String = HomeCategories.first(),
) {
    // The context is only used to ask DeviceUtils whether this is a TV, which sets the column
    // count.
    val context = LocalContext.current
    // Remembered without keys, so the count is fixed for the screen's lifetime. Example: 20 titles
    // on a phone chunk into 7 rows, and the last row holds 2 cards and one spacer.
    val columns = remember { if (DeviceUtils.isTvDevice(context)) 6 else 3 }
    // indexOf gives -1 for an unknown label, and coerceAtLeast turns that into 0. Being unkeyed, a
    // later initialCategory does not move the selection; the state object itself is handed to
    // CategoryRowItem.
    val selectedCategoryIndex = remember { mutableStateOf(HomeCategories.indexOf(initialCategory).coerceAtLeast(0)) }
    // Read again on every recomposition; it keys the per-category state and the loading effect.
    val category = HomeCategories[selectedCategoryIndex.value]

    // Everything below restarts with the category.
    val items = remember(category) { mutableStateOf<List<SubjectSummary>>(emptyList()) }
    val page = remember(category) { mutableIntStateOf(1) }
    // Starts true, so the status item is present from the first frame and the paging effect cannot
    // advance before page one arrives.
    val isLoading = remember(category) { mutableStateOf(true) }
    val endReached = remember(category) { mutableStateOf(false) }
    // Not keyed on the category, so the scroll position carries over when a chip is changed.
    val listState = rememberLazyListState()

    // A change of either key cancels the running fetch and starts another. Example: pages 1 and 2
    // bring 20 titles each and page 3 is empty, giving 40 items and endReached true.
    LaunchedEffect(category, page.intValue) {
        isLoading.value = true
        val pageItems = repository.getCategoryContent(category, page.intValue)
        // An empty page leaves the list as it is and only stops further paging.
        if (pageItems.isEmpty()) endReached.value = true else items.value = items.value + pageItems
        isLoading.value = false
    }

    // Indices count every LazyColumn item: title, chips, rows and status. Example: 2 fixed items
    // plus 7 rows makes a total of 9, so nearEnd holds once index 6 is visible. Before layout
    // there is no visible item, giving 0 >= -3, which is true.
    val nearEnd by remember(listState) {
        derivedStateOf {
            val info = listState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 3
        }
    }
    // Rerun whenever loading finishes. If the list still ends within the threshold, the next page
    // is requested at once, so short pages chain until the list extends past it.
    LaunchedEffect(nearEnd, isLoading.value, endReached.value) {
        // With no titles, nearEnd is true through the fallback above, and this check keeps page at
        // 1.
        if (nearEnd && !isLoading.value && !endReached.value && items.value.isNotEmpty()) {
            page.intValue += 1
        }
    }

    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 16.dp)
    ) {
        item(key = "title") {
            Text(
                text = "Categories",
                color = TextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.padding(start = 16.dp, top = 12.dp)
            )
        }
        item(key = "chips") {
            CategoryRowItem(HomeCategories, selectedCategoryIndex, HomeCategoryIcons)
        }
        // Chunked again from the start on each recomposition, so an appended page can fill the
        // previous short row before adding new ones.
        itemsIndexed(items.value.chunked(columns), key = HomeRowKey) { _, row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Equal weights split the row width evenly among the columns.
                row.forEach { subject ->
                    MediaCard(
                        item = subject,
                        modifier = Modifier.weight(1f),
                        onClick = { onNavigate(subject.detailPath) }
                    )
                }
                // A short last row keeps its cards at the full rows' width.
                repeat(columns - row.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
        // Present while any page is loading, appended after the rows, and when nothing has loaded.
        // After the last page it disappears if titles exist.
        if (isLoading.value || items.value.isEmpty()) {
            item(key = "status") {
                ListStatus("No titles found in $category. Check your connection and try again.", isLoading = isLoading.value)
            }
        }
    }
}
