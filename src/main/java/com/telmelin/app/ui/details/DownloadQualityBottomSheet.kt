/*
 * Bottom sheet listing a movie's stream resources for download. Tapping a row selects it, and the
 * Download button hands the selected resource to onDownloadSelected; with nothing selected the
 * button does nothing.
 */
package com.telmelin.app.ui.details

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.bgCard
import com.telmelin.app.ui.theme.bgSurface
import com.telmelin.app.ui.theme.textMuted
import com.telmelin.app.ui.theme.textPrimary

/**
 * DownloadQualityBottomSheet needs the OptIn because ModalBottomSheet is experimental Material 3
 * API. The selection is kept as an index into resources, not as the resource itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadQualityBottomSheet(
    resources: List<StreamResource>,
    title: String,
    onDismiss: () -> Unit,
    onDownloadSelected: (StreamResource) -> Unit
) {
    // -1 means no row chosen yet.
    val selectedIndex = remember { mutableStateOf(-1) }
    // getOrNull turns both -1 and an out-of-range index into null instead of throwing. For
    // example, index 2 with a new two-item list gives null. The remembered index has no key, so it
    // carries over when a new list is passed in.
    val selectedRes = resources.getOrNull(selectedIndex.value)

    // onDismiss runs when the sheet is swiped away or the scrim is tapped.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = bgSurface
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Download", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(title, color = textMuted, fontSize = 13.sp)
            // With no resources, the message shows, yet the Download button is still drawn with
            // selectedRes null.
            if (resources.isEmpty()) {
                Text("No download sources available.", color = textMuted, fontSize = 13.sp)
            }
            // Each row compares its own index with the shared state, so exactly one row, or none,
            // is highlighted.
            resources.forEachIndexed { index, res ->
                val isSelected = index == selectedIndex.value
                // The state holder itself is passed to DownloadQualityItemClick, so that helper
                // can write the new index. The selected row gets an emerald border; the others get
                // a 10 percent white one.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { DownloadQualityItemClick(index, selectedIndex) },
                    shape = RoundedCornerShape(12.dp),
                    color = bgCard,
                    border = BorderStroke(1.dp, if (isSelected) accentEmerald else Color.White.copy(alpha = 0.1f))
                ) {
                    // weight(1f) on the label takes the free width, which pins the size text to
                    // the right edge. A resolution of 1080 reads "1080p"; null, 0 or a negative
                    // value reads "HD".
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Labelled like the player's quality menu: the height with "p", else "HD".
                        Text(
                            res.resolution?.takeIf { it > 0 }?.let { "${it}p" } ?: "HD",
                            color = if (isSelected) accentEmerald else textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f)
                        )
                        // displaySize is shown as the resource provides it, with no formatting
                        // here.
                        Text(res.displaySize, color = textMuted, fontSize = 13.sp)
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // selectedRes is recomputed on each composition, so the lambda holds the resource that
            // was selected at the last recomposition.
            Button(
                onClick = { DownloadSelectAction(selectedRes, onDownloadSelected) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accentEmerald)
            ) {
                // The button content receives the same selection as the click action, so its label
                // can follow the chosen row.
                DownloadButtonContent(selectedRes)
            }
        }
    }
}
