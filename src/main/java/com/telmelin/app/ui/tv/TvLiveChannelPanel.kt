/*
 * The live TV channel side panel for remote-control use: categories with their channel counts on
 * the left (CategoryListBuilder) and the channels of the selected category on the right
 * (channelListItems). It slides in from the left while isVisible, then puts focus on the first
 * category and scrolls the channel list to the current channel. Focus stays inside the panel while
 * it shows, and back closes it.
 */
package com.telmelin.app.ui.tv

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telmelin.app.data.model.LiveTvChannel
import java.util.LinkedHashMap

@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun TvLiveChannelPanel(
    isVisible: Boolean,
    channels: List<LiveTvChannel>,
    currentChannel: LiveTvChannel?,
    onChannelSelected: (LiveTvChannel) -> Unit,
    onClosePanel: () -> Unit,
    onUserInteracted: () -> Unit
) {
    val context = LocalContext.current
    // The chosen category key, where "All" means no filter. It lasts as long as the panel stays
    // composed and sits outside AnimatedVisibility, so it is not reset when the panel hides.
    val selectedCategory = remember { mutableStateOf("All") }
    // Both requesters are created once. The first goes to the category list and to the delayed
    // request when the panel shows. The second is shared by the category list and the channel
    // items.
    val initialFocusRequester = remember { FocusRequester() }
    val channelListFocusRequester = remember { FocusRequester() }
    val channelListState = rememberLazyListState()
    // "All" first, then each category in playlist order with its channel count.
    val categoriesAndCounts = remember(channels) {
        // remember(channels) rebuilds the map only when an unequal channel list arrives, not on
        // every recomposition.
        LinkedHashMap<String, Int>().apply {
            put("All", channels.size)
            // For categories News, Sports, News this gives All=3, News=2, Sports=1, with News
            // before Sports, since LinkedHashMap keeps first-insertion order and re-putting a key
            // does not move it.
            channels.forEach { put(it.category, (get(it.category) ?: 0) + 1) }
        }
    }
    val categories = categoriesAndCounts.keys.toList()
    // The list is refiltered on every recomposition; a category such as "Sports" keeps only
    // channels whose category string equals it exactly.
    val displayedChannels = if (selectedCategory.value == "All") {
        channels
    } else {
        channels.filter { it.category == selectedCategory.value }
    }

    LaunchedEffect(isVisible) { requestFocusAfterDelay(isVisible, initialFocusRequester) }
    // The effect relaunches when visibility, the current channel or the displayed list changes.
    // Lists compare by content, so a fresh filter result holding the same channels does not
    // restart the scroll.
    LaunchedEffect(isVisible, currentChannel, displayedChannels) {
        scrollToCurrentChannel(isVisible, currentChannel, displayedChannels, channelListState)
    }
    // Back is taken over only while isVisible; when the panel is hidden, the press goes on to
    // handlers further up.
    BackHandler(enabled = isVisible, onBack = ClosePanelAction(onClosePanel))

    // Both offsets are the negated full width, so the panel slides in from, and out to, exactly
    // its own width left of its resting place.
    AnimatedVisibility(
        visible = isVisible,
        enter = slideInHorizontally(initialOffsetX = NegatedWidthEnterOffset),
        exit = slideOutHorizontally(targetOffsetX = NegatedWidthExitOffset)
    ) {
        // The focusProperties exit rule applies to the focusGroup right after it; returning
        // FocusRequester.Cancel stops D-pad focus moving out of the panel.
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .width(560.dp)
                .background(Color(0xF20B1120))
                .focusProperties { exit = { FocusRequester.Cancel } }
                .focusGroup()
                .padding(16.dp)
        ) {
            LazyColumn(
                modifier = Modifier
                    .width(180.dp)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                content = CategoryListBuilder(
                    categories, onUserInteracted, selectedCategory, categoriesAndCounts,
                    initialFocusRequester, channelListFocusRequester
                )
            )
            Spacer(modifier = Modifier.width(16.dp))
            // weight(1f) gives the channel column what is left of the 560 dp row: 560 minus 32 dp
            // of padding, the 180 dp categories and the 16 dp gap leaves 332 dp.
            LazyColumn(
                state = channelListState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The context is passed in because this LazyListScope builder is not a composable
                // and cannot read LocalContext itself.
                channelListItems(
                    displayedChannels, currentChannel, channelListFocusRequester,
                    onUserInteracted, onChannelSelected, context
                )
            }
        }
    }
}
