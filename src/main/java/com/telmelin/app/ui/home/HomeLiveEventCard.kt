/*
 * Draws one card of Home's live sports row: the league and match time on top, the two teams with
 * their logos facing each other, and a red LIVE tag. A match without team names shows its title
 * instead. The whole card is one click target.
 */
package com.telmelin.app.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telmelin.app.data.model.LiveSportItem
import com.telmelin.app.ui.theme.AccentCyan
import com.telmelin.app.ui.theme.BgCard
import com.telmelin.app.ui.theme.TextMuted
import com.telmelin.app.ui.theme.TextPrimary

/**
 * Surface's own onClick makes the whole card one click target. The fixed 220 dp width keeps the
 * cards even in the row.
 */
@Composable
fun HomeLiveEventCard(
    sport: LiveSportItem,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.width(220.dp),
        shape = RoundedCornerShape(14.dp),
        color = BgCard,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            // Only the league name takes weight(1f), so the LIVE tag always keeps its full size at
            // the right, and a long league name is cut with an ellipsis.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = sport.league,
                    color = AccentCyan,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // The tag does not depend on any field of the item; every card shows it.
                Text(
                    text = "LIVE",
                    color = Color.White,
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier
                        .background(Color(0xFFE53935), RoundedCornerShape(4.dp))
                        .padding(horizontal = 5.dp, vertical = 1.dp)
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The title replaces the teams only when both names are blank. If just one name is
            // blank, the VS row is still drawn, and that side shows its logo with an empty name.
            if (sport.team1Name.isBlank() && sport.team2Name.isBlank()) {
                Text(
                    text = sport.matchTitle,
                    color = TextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Equal weights on both team columns split the width left around "VS" into
                    // equal halves. This keeps "VS" centred whatever the lengths of the names.
                    TeamColumn(sport.team1Name, sport.team1Logo, Modifier.weight(1f))
                    Text("VS", color = TextMuted, fontSize = 11.sp, fontWeight = FontWeight.Black)
                    TeamColumn(sport.team2Name, sport.team2Logo, Modifier.weight(1f))
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            // The match time is shown under both layouts, the teams and the title.
            Text(
                text = sport.matchTime,
                color = TextMuted,
                fontSize = 10.sp,
                maxLines = 1
            )
        }
    }
}

/**
 * Each team is a logo in a 34 dp circle above the name. The faint circular background still marks
 * the logo's place when the image is transparent or does not load, and Fit shows the whole logo
 * without cropping.
 */
@Composable
private fun TeamColumn(name: String, logo: String, modifier: Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        AsyncImage(
            model = logo,
            contentDescription = name,
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.06f)),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The name is centred under its logo and cut to one line, so both sides stay the same
        // height.
        Text(
            text = name,
            color = TextPrimary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center
        )
    }
}
