/*
 * Draws the bold title line that opens a home row, such as "Continue Watching" or a feed
 * section's title, with a short emerald-to-cyan accent bar before it.
 */
package com.telmelin.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.ui.theme.AccentCyan
import com.telmelin.app.ui.theme.AccentEmerald
import com.telmelin.app.ui.theme.TextPrimary

/**
 * SectionHeader is stateless; the only input is the title, kept to one line so rows of headers all
 * have the same height.
 */
@Composable
fun SectionHeader(title: String) {
    // 14 dp side padding lines the header up with the row below it. The bar and the text sit 7 dp
    // apart and are centred vertically on each other.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The accent bar is 3 by 15 dp. Its vertical gradient runs from emerald at the top to cyan
        // at the bottom, and the background is clipped to 2 dp rounded corners.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(15.dp)
                .background(Brush.verticalGradient(listOf(AccentEmerald, AccentCyan)), RoundedCornerShape(2.dp))
        )
        // A title too long for the width is cut to one line ending in an ellipsis rather than
        // wrapping.
        Text(
            text = title,
            color = TextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
