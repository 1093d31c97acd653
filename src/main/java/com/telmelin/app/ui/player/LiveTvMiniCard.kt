/*
 * One tile of the live TV channel grid under the portrait player: the channel logo and name,
 * outlined in the accent colour when it is the channel playing.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telmelin.app.data.model.LiveTvChannel
import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.bgCard
import com.telmelin.app.ui.theme.textPrimary

/**
 * isSelected switches three things together: the fill becomes the accent at alpha 0.18 instead of
 * bgCard, the border becomes the accent instead of white at alpha 0.08, and the name text becomes
 * the accent instead of textPrimary.
 */
@Composable
fun LiveTvMiniCard(channel: LiveTvChannel, isSelected: Boolean, onClick: () -> Unit) {
    // Passing onClick to Surface makes the whole tile one click target. fillMaxWidth lets the
    // enclosing grid cell decide the tile's width.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = if (isSelected) accentEmerald.copy(alpha = 0.18f) else bgCard,
        border = BorderStroke(1.dp, if (isSelected) accentEmerald else Color.White.copy(alpha = 0.08f))
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Coil loads the logo from channel.logo into a fixed 40 dp high box. ContentScale.Fit
            // keeps logos of any shape whole and uncropped, so tiles with wide or tall logos still
            // line up. The channel name is reused as the image's spoken description.
            AsyncImage(
                model = channel.logo,
                contentDescription = channel.name,
                modifier = Modifier.fillMaxWidth().height(40.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(6.dp))
            // The name is limited to one line and ends with an ellipsis, so a long name cannot
            // make one tile taller than its neighbours.
            Text(
                text = channel.name,
                color = if (isSelected) accentEmerald else textPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
