/*
 * Draws one home section as a titled horizontal row of media cards, with wider padding and spacing
 * on TV. The section is picked by its index in the full list. That index also starts each card key
 * and can turn on rank badges. A card click passes the detail path (or the id when the path is
 * empty), the id and the type to onMediaClick.
 */
package com.telmelin.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.telmelin.app.data.model.HomeSection
import com.telmelin.app.ui.components.MediaCard
import com.telmelin.app.ui.components.SectionHeader

@Composable
fun HomeSectionItem(
    sections: List<HomeSection>,
    index: Int,
    isTvDevice: Boolean,
    rowCardWidth: Dp,
    onMediaClick: (String, String, Int) -> Unit
) {
    // Throws if index is outside sections.
    val section = sections[index]
    // A null subject list draws an empty row.
    val row = section.subjects.orEmpty()
    // A null title is shown and matched as Trending, so that section always gets ranks.
    val title = section.title ?: "Trending"
    // Ranks show on the first section, or on any title that contains Top or Trending in any case;
    // "top picks" qualifies.
    val showRank = index == 0 || title.contains("Top", true) || title.contains("Trending", true)

    Column(
        modifier = Modifier.padding(
            vertical = if (isTvDevice) 8.dp else 4.dp
        )
    ) {
        SectionHeader(title)
        LazyRow(
            contentPadding = PaddingValues(
                horizontal = if (isTvDevice) 24.dp else 14.dp
            ),
            horizontalArrangement = Arrangement.spacedBy(if (isTvDevice) 14.dp else 10.dp)
        ) {
            // Each key joins the section index, the card position and the subject id, or the
            // detail path when the id is empty, giving for example 2_0_abc. All cards share a null
            // content type.
            items(
                count = row.size,
                key = { itemIndex ->
                    val item = row[itemIndex]
                    val stableId = item.subjectId.ifEmpty { item.detailPath }
                    "${index}_${itemIndex}_$stableId"
                },
                contentType = { row[it]; null }
            ) { itemIndex ->
                val subject = row[itemIndex]
                // Only the first ten cards get a 1-based rank, so the fifth card shows 5.
                MediaCard(
                    item = subject,
                    modifier = Modifier.width(rowCardWidth),
                    rankNumber = if (showRank && itemIndex < 10) itemIndex + 1 else null,
                    onClick = {
                        onMediaClick(
                            subject.detailPath.ifEmpty { subject.subjectId },
                            subject.subjectId,
                            subject.subjectType
                        )
                    }
                )
            }
        }
    }
}
