/*
 * Builds the rows of the live TV channel side panel, one focusable button per channel. Each row
 * tracks its own focus state, which drives a 300 ms scale-up, a white border, a brighter gradient
 * and the fade of the now-playing marker. The playing row is found by matching channel ids against
 * the current channel. A click passes the channel to the caller's callbacks, and the first row
 * carries the focus requester so the panel can take focus.
 */
package com.telmelin.app.ui.tv

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button as TvButton
import androidx.tv.material3.Text as TvText
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.telmelin.app.data.model.LiveTvChannel

/**
 * Builds a stable key from channel id and name, so 5 and "News" give "5_News". Lazy list keys must
 * be unique, so two channels sharing both id and name would collide.
 */
private val channelKey: (index: Int, item: LiveTvChannel) -> Any =
    { _, channel -> "${channel.id}_${channel.name}" }

// Content of the side panel's channel LazyColumn: one focusable row per displayed channel.
internal fun LazyListScope.channelListItems(
    displayedChannels: List<LiveTvChannel>,
    currentChannel: LiveTvChannel?,
    channelListFocusRequester: FocusRequester,
    onUserInteracted: () -> Unit,
    onChannelSelected: (LiveTvChannel) -> Unit,
    context: Context
) {
    // Rows follow the order of displayedChannels, and each row keeps its remembered focus state
    // under its key.
    itemsIndexed(displayedChannels, key = channelKey) { index, channel ->
        val isFocused = remember { mutableStateOf(false) }
        // Keyed on index, but the colors are fixed, so every row gets the same two-stop gradient
        // when unfocused.
        val bgBrush = remember(index) {
            listOf(Color(0xFF004D40), Color(0xFF00695C)).let { grad ->
                Brush.linearGradient(colors = grad)
            }
        }
        // If no channel is playing, the null current channel makes this false for every row.
        val isPlaying = channel.id == currentChannel?.id
        // Only the first row takes the panel's focus requester so the list can be focused on open.
        val itemModifier = if (index == 0) {
            Modifier.focusRequester(channelListFocusRequester)
        } else {
            // Every row, first or not, reports focus changes into isFocused, which all the
            // animations below read.
            Modifier
        }.onFocusChanged { isFocused.value = it.isFocused }
        val scaleSpec = tween<Float>(durationMillis = 300)
        // Animates from 1.0 to 1.15 when focused and back when focus leaves, over 300 ms.
        val scaleVal by animateFloatAsState(targetValue = if (isFocused.value) 1.15f else 1.0f, animationSpec = scaleSpec)
        val alphaSpec = tween<Float>(durationMillis = 300)
        // The marker is fully transparent unless the row is focused, so a playing row shows its
        // marker only while focused.
        val alphaVal by animateFloatAsState(targetValue = if (isFocused.value) 1.0f else 0.0f, animationSpec = alphaSpec)
        // The button's built-in scale is fixed at 1, so the only zoom comes from the graphicsLayer
        // calls. Transparent button colors let the modifier's gradient show through. A click calls
        // onUserInteracted first, then onChannelSelected.
        TvButton(
            onClick = ChannelClickAction(onUserInteracted, onChannelSelected, channel),
            modifier = itemModifier.fillMaxWidth()
                .graphicsLayer { scaleX = scaleVal }
                .graphicsLayer { scaleY = scaleVal }
                .then(if (isFocused.value) Modifier.border(2.dp, Color.White, RoundedCornerShape(12.dp)) else Modifier)
                .background(
                    if (isFocused.value) listOf(Color(0xFF004D40), Color(0xFF00695C), Color(0xFF11998E)).let { grad -> Brush.linearGradient(colors = grad) } else bgBrush,
                    RoundedCornerShape(12.dp)
                ),
            shape = ButtonDefaults.shape(RoundedCornerShape(12.dp)),
            colors = ButtonDefaults.colors(Color.Transparent, Color.Transparent),
            scale = ButtonDefaults.scale(scale = 1f, focusedScale = 1f)
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 6.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An empty logo is swapped for a fixed fallback image address, and the same
                // address is used while loading and on error. The image is cropped into a 40 by 30
                // dp rounded box.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(channel.logo.ifEmpty { "https://via.placeholder.com/30" })
                        .build(),
                    contentDescription = channel.name,
                    modifier = Modifier
                        .size(40.dp, 30.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFF1A1A2E)),
                    contentScale = ContentScale.Crop,
                    error = rememberAsyncImagePainter("https://via.placeholder.com/30"),
                    placeholder = rememberAsyncImagePainter("https://via.placeholder.com/30")
                )
                Spacer(Modifier.width(10.dp))
                // Weight 1 lets the name fill the space between the icon and the marker. Long
                // names wrap to two lines and then end in an ellipsis.
                TvText(
                    text = channel.name,
                    modifier = Modifier.weight(1f),
                    fontSize = 13.sp,
                    color = Color.White,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Drawn only for the playing channel, at the far end of the row.
                if (isPlaying) TvText(
                    text = "▶",
                    fontSize = 10.sp,
                    color = Color(0xFF11998E),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .padding(start = 4.dp)
                        .graphicsLayer { alpha = alphaVal }
                )
            }
        }
    }
}
