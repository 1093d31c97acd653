/*
 * Renders one menu row per season and tracks the choice as an index into the given seasons, as
 * the details screen does, rather than as a SeasonInfo object. Clicking a row stores that index
 * and closes the menu through the shared expanded flag.
 */
package com.telmelin.app.ui.details

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.telmelin.app.data.model.SeasonInfo
import com.telmelin.app.ui.theme.accentEmerald

class SeasonDropdownContent(
    private val seasons: List<SeasonInfo>,
    private val selectedSeasonIndex: MutableState<Int>,
    private val seasonDropdownExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Labels pad the number to two digits: se 3 shows "Season 03", while se 12 stays "Season
        // 12". The highlight compares only indexes, not objects.
        seasons.forEachIndexed { index, season ->
            DropdownMenuItem(
                text = { 
                    Text(
                        "Season ${"%02d".format(season.se)}", 
                        color = if (index == selectedSeasonIndex.value) accentEmerald else Color.White
                    ) 
                },
                onClick = {
                    selectedSeasonIndex.value = index
                    seasonDropdownExpanded.value = false
                }
            )
        }
    }
}
