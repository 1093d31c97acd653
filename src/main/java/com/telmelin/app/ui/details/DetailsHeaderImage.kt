/*
 * Draws the details-page header as a lazy-list item: a box of fixed height holding a cropped cover
 * image under a scrim gradient. The TV flag sets both the box height and the image decode size,
 * and invoke must run inside a LazyItemScope.
 */
package com.telmelin.app.ui.details

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.ui.theme.BgDark

internal class DetailsHeaderImage(
    private val isTvDevice: Boolean,
    private val item: SubjectDetail,
    private val context: Context,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The box is 360dp tall on TV and 270dp elsewhere, and both children fill it.
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(if (isTvDevice) 360.dp else 270.dp), contentAlignment = Alignment.TopStart) {
            // The request is remembered per coverUrl, so recomposition reuses it; decoding is
            // capped at 960x540 on TV or 720x420 otherwise.
            val defaultRequest =
                remember(item.coverUrl) {
                    ImageRequest.Builder(context).data(item.coverUrl)
                        .size(if (isTvDevice) 960 else 720,
                            if (isTvDevice) 540 else 420).allowRgb565(true).build()
                }
            AsyncImage(
                model = defaultRequest, contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop)
            // Drawn after the image so it lies on top, darkening the top edge and fading into
            // BgDark at the bottom.
            Box(modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.4f),
                    Color.Transparent,
                    BgDark.copy(alpha = 0.8f),
                    BgDark))))
        }
    }
}
