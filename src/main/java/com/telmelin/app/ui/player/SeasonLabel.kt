/*
 * Composable label for a season entry, shown as "Season N" and highlighted in accent colour and
 * bold when it matches the current season.
 */
package com.telmelin.app.ui.player

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telmelin.app.data.model.SeasonInfo
import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.textPrimary

internal class SeasonLabel(private val season: SeasonInfo, private val currentSeasonNum: Int) {
    @Composable
    operator fun invoke() {
        Text(
            text = "Season ${season.seasonNumber}",
            color = if (currentSeasonNum == season.seasonNumber) accentEmerald else textPrimary,
            fontSize = 12.sp,
            fontWeight = if (currentSeasonNum == season.seasonNumber) FontWeight.Bold else FontWeight.Normal
        )
    }
}
