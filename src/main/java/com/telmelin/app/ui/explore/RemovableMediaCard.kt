/*
 * A MediaCard with a small round close button over its top-right corner, for lists the user
 * keeps (recent searches, My List). Tapping the card opens it; the button removes it.
 */
package com.telmelin.app.ui.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telmelin.app.data.model.SubjectSummary
import com.telmelin.app.ui.components.MediaCard

@Composable
internal fun RemovableMediaCard(
    item: SubjectSummary,
    onClick: () -> Unit,
    onRemove: () -> Unit
) {
    Box {
        MediaCard(item = item, onClick = onClick)
        IconButton(
            onClick = onRemove,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(22.dp)
                .background(Color.Black.copy(alpha = 0.7f), CircleShape)
        ) {
            Icon(
                Icons.Default.Close,
                contentDescription = "Remove ${item.title}",
                modifier = Modifier.size(13.dp),
                tint = Color.White
            )
        }
    }
}
