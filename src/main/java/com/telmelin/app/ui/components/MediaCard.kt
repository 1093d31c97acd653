/*
 * Renders one poster tile for a media row: a cropped cover image under a dark bottom gradient, a
 * language or quality badge, a rating chip, an optional rank number, and a title with a year and
 * type line beneath. MediaCard derives the badge and a tag-stripped title from the item's title,
 * genres and cam flag in one remembered block, then draws the layers in order so later children
 * paint over earlier ones. A single interaction source feeds both the click and focus modifiers,
 * and its pressed and focused states drive the scale animation, the poster border and the title
 * styling. The file-level regexes, brushes and shapes are built once and shared by every card.
 */
package com.telmelin.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.telmelin.app.data.model.SubjectSummary
import com.telmelin.app.ui.theme.AccentCyan
import com.telmelin.app.ui.theme.AccentGold
import com.telmelin.app.ui.theme.BgCard
import com.telmelin.app.ui.theme.TextMuted
import com.telmelin.app.ui.theme.TextPrimary

// Compiled-once regex constants used for stripping language/quality tags from titles.
private val REGEX_BRACKET_TAGS = Regex(
    """\[(bengali|hindi|cam|bangla|dual audio|multi|english|dubbed|720p|1080p|480p).*?\]""",
    RegexOption.IGNORE_CASE
)
/**
 * With the bracket pattern, this removes a tag that opens with a listed keyword and runs lazily to
 * the first closing mark, so "Some Movie (Hindi Dubbed) 2020" becomes "Some Movie  2020": only the
 * ends are trimmed later, so the inner double space stays. A tag whose first word is not listed,
 * such as "(2020)", is left alone.
 */
private val REGEX_PAREN_TAGS = Regex(
    """\((bengali|hindi|cam|bangla|dual audio|multi|english|dubbed|720p|1080p|480p).*?\)""",
    RegexOption.IGNORE_CASE
)

// Card scrim gradient — transparent top → transparent mid → dark bottom for legibility.
private val CARD_BOTTOM_SCRIM = Brush.verticalGradient(
    colors      = listOf(Color.Transparent, Color.Transparent, Color.Black.copy(alpha = 0.82f))
)

// Language / content badge brushes — defined once, never recreated.
private val BADGE_BANGLA_BRUSH = Brush.horizontalGradient(listOf(Color(0xFF00C853), Color(0xFF00E678)))
private val BADGE_HINDI_BRUSH  = Brush.horizontalGradient(listOf(Color(0xFFFF9100), Color(0xFFFFD600)))
private val BADGE_ANIME_BRUSH  = Brush.horizontalGradient(listOf(Color(0xFF8E24AA), Color(0xFFD81B60)))

// Corner shapes — single instances reused across every card.
private val CARD_SHAPE  = RoundedCornerShape(12.dp)
/**
 * Shared by the three gradient badges and the CAM badge; the HD badge and rating chip build their
 * own 4dp and 6dp shapes inline.
 */
private val BADGE_SHAPE = RoundedCornerShape(5.dp)

/**
 * A caller that passes its own modifier replaces the default 118dp width and must size the card
 * itself; a null rankNumber hides the rank overlay.
 */
@Composable
fun MediaCard(
    item: SubjectSummary,
    modifier: Modifier = Modifier.width(118.dp),
    rankNumber: Int? = null,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    // Remembered so the same source survives recomposition; a fresh one each time would lose the
    // current pressed and focused state.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Pressed is checked before focused, so pressing a focused card shrinks it to 0.95 instead of
    // holding it at 1.06, animating over 110 ms.
    val scale by animateFloatAsState(
        targetValue   = when {
            isPressed -> 0.95f
            isFocused -> 1.06f
            else      -> 1.00f
        },
        animationSpec = tween(110),
        label         = "mediaCardScale"
    )

    // Null title or genres become empty strings so the lowercase checks and regexes below need no
    // null handling; an empty title ends with an empty cleanTitle.
    val rawTitle = item.title ?: ""
    val genres   = item.genres ?: ""

    // Re-run only when the underlying data changes, not on every recomposition.
    val (badgeType, cleanTitle) = remember(item.subjectId, rawTitle, genres, item.isCam) {
        val lowerTitle  = rawTitle.lowercase()
        val genresLower = genres.lowercase()

        // The first matching branch wins: a title containing both "bangla" and "hindi" gets
        // BANGLA, and an anime item with isCam true still gets ANIME because the cam check comes
        // later. Matching is a plain substring test over the whole raw title, so "hindi" anywhere
        // in it, not only inside a tag, picks HINDI. HD is simply the fallback.
        val badge = when {
            lowerTitle.contains("bengali") || lowerTitle.contains("bangla") -> CardBadgeType.BANGLA
            lowerTitle.contains("hindi")                                     -> CardBadgeType.HINDI
            genresLower.contains("anime") || genresLower.contains("animation") ||
                lowerTitle.contains("anime")                                 -> CardBadgeType.ANIME
            // Comparing with true treats a null isCam as not cam.
            item.isCam == true || lowerTitle.contains("[cam]") ||
                lowerTitle.contains("(cam)")                                 -> CardBadgeType.CAM
            else                                                             -> CardBadgeType.HD
        }

        // The badge was already decided from the raw title, so stripping tags never changes it. If
        // cleaning leaves nothing, as with a title that is only "[Hindi]", ifEmpty returns the raw
        // title so the card never shows a blank name.
        val cleaned = rawTitle
            .replace(REGEX_BRACKET_TAGS, "")
            .replace(REGEX_PAREN_TAGS, "")
            .trim()
            .ifEmpty { rawTitle }

        // Destructured into badgeType and cleanTitle; both are recomputed only when one of the
        // four remember keys changes.
        Pair(badge, cleaned)
    }

    // Keyed only on coverUrl, so the context read at first composition stays captured; size(260,
    // 380) asks Coil to decode at that pixel size rather than the source's full resolution.
    val imageRequest = remember(item.coverUrl) {
        ImageRequest.Builder(context)
            .data(item.coverUrl)
            .size(260, 380)
            .allowRgb565(true)   // halves bitmap memory
            .build()
    }

    // clickable and focusable share the interaction source, and indication = null removes the
    // default ripple, so the scale change is the only press feedback.
    Column(
        modifier = modifier
            .graphicsLayer {
                // Scaling happens in the draw layer, so the card's layout size stays fixed and the
                // 1.06 focus scale draws over neighbouring space instead of reflowing the row; the
                // clip after it is scaled along with the content.
                scaleX = scale
                scaleY = scale
            }
            .clip(CARD_SHAPE)
            .clickable(
                interactionSource = interactionSource,
                indication        = null,
                onClick           = onClick
            )
            .focusable(interactionSource = interactionSource),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start
    ) {
        // aspectRatio derives height from width: at the default 118dp width the poster is 118 /
        // 0.6896551, about 171dp tall. Children draw in declaration order, so image, scrim, badge,
        // rating and rank stack bottom to top, and the clip keeps them inside the rounded corners
        // while the border thickens from 0.8dp to 2.8dp on focus.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.6896551f)
                .clip(CARD_SHAPE)
                .background(BgCard)
                .border(
                    width = if (isFocused) 2.8.dp else 0.8.dp,
                    color = if (isFocused) Color(0xFF00F0FF) else Color.White.copy(alpha = 0.09f),
                    shape = CARD_SHAPE
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // ── 1. Poster image ────────────────────────────────────────────
            AsyncImage(
                model              = imageRequest,
                contentDescription = cleanTitle,
                modifier           = Modifier.fillMaxSize(),
                contentScale       = ContentScale.Crop
            )

            // ── 2. Bottom scrim ────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(CARD_BOTTOM_SCRIM)
            )

            // ── 3. Badge (top-left) ────────────────────────────────────────
            when (badgeType) {
                // In each badge the padding before background offsets the pill 5dp from the corner
                // and the padding after it spaces the label inside the pill; swapping them would
                // paint the background into the outer margin.
                CardBadgeType.BANGLA -> Box(
                    modifier = Modifier
                        .padding(5.dp)
                        .align(Alignment.TopStart)
                        .background(BADGE_BANGLA_BRUSH, BADGE_SHAPE)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text       = "🇧🇩 Bangla",
                        fontSize   = 8.5.sp,
                        color      = Color.Black,
                        fontWeight = FontWeight.Black
                    )
                }
                CardBadgeType.HINDI -> Box(
                    modifier = Modifier
                        .padding(5.dp)
                        .align(Alignment.TopStart)
                        .background(BADGE_HINDI_BRUSH, BADGE_SHAPE)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text       = "🇮🇳 Hindi",
                        fontSize   = 8.5.sp,
                        color      = Color.Black,
                        fontWeight = FontWeight.Black
                    )
                }
                CardBadgeType.ANIME -> Box(
                    modifier = Modifier
                        .padding(5.dp)
                        .align(Alignment.TopStart)
                        .background(BADGE_ANIME_BRUSH, BADGE_SHAPE)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // White text here, unlike the black text on the Bangla and Hindi gradients.
                    Text(
                        text       = "⚡ Anime",
                        fontSize   = 8.5.sp,
                        color      = Color.White,
                        fontWeight = FontWeight.Black
                    )
                }
                // A solid fill rather than a gradient, with 5dp horizontal padding instead of 6dp.
                CardBadgeType.CAM -> Box(
                    modifier = Modifier
                        .padding(5.dp)
                        .align(Alignment.TopStart)
                        .background(Color(0xFFE53935), BADGE_SHAPE)
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text       = "CAM",
                        fontSize   = 8.5.sp,
                        color      = Color.White,
                        fontWeight = FontWeight.Black
                    )
                }
                // The lightest badge: translucent black with a thin border, 4dp corners, tighter
                // padding and 8sp text.
                CardBadgeType.HD -> Box(
                    modifier = Modifier
                        .padding(5.dp)
                        .align(Alignment.TopStart)
                        .background(Color.Black.copy(alpha = 0.65f), RoundedCornerShape(4.dp))
                        .border(0.5.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text       = "HD",
                        fontSize   = 8.sp,
                        color      = AccentCyan,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // ── 4. Rating chip (bottom-right) ──────────────────────────────
            Box(
                modifier = Modifier
                    .padding(5.dp)
                    .align(Alignment.BottomEnd)
                    .background(Color.Black.copy(alpha = 0.78f), RoundedCornerShape(6.dp))
                    .border(0.5.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Star icon and value sit centred vertically with a 3dp gap between them.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector        = Icons.Default.Star,
                        contentDescription = "Rating",
                        modifier           = Modifier.size(10.dp),
                        tint               = AccentGold
                    )
                    Spacer(modifier = Modifier.width(3.dp))
                    Text(
                        text       = item.imdbRatingValue ?: "7.5",
                        fontSize   = 9.5.sp,
                        color      = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // ── 5. Rank number (bottom-left) ───────────────────────────────
            if (rankNumber != null) {
                // Drawn last so it sits above the scrim and image; the 3dp downward offset can
                // push glyphs past the poster's bottom edge, where the poster's clip cuts them
                // off. A rank of 10 renders as "10".
                Text(
                    text       = rankNumber.toString(),
                    fontSize   = 36.sp,
                    color      = Color.White.copy(alpha = 0.95f),
                    fontWeight = FontWeight.Black,
                    modifier   = Modifier
                        .align(Alignment.BottomStart)
                        .offset(x = 5.dp, y = 3.dp)
                )
            }
        }

        // ── Meta labels ────────────────────────────────────────────────────
        Spacer(modifier = Modifier.height(5.dp))

        // Kept to one line with an ellipsis and no wrapping; on focus it switches to the same
        // colour as the focus border and a heavier weight.
        Text(
            text       = cleanTitle,
            maxLines   = 1,
            overflow   = TextOverflow.Ellipsis,
            fontSize   = 12.sp,
            softWrap   = false,
            color      = if (isFocused) Color(0xFF00F0FF) else TextPrimary,
            fontWeight = if (isFocused) FontWeight.Black else FontWeight.SemiBold
        )

        // SpaceBetween pins the year to the start and the type label to the end, whatever their
        // widths.
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.CenterVertically
        ) {
            Text(
                text     = item.releaseYear,
                fontSize = 10.sp,
                color    = TextMuted
            )
            // Only subjectType 2 is labelled Series; every other value shows Movie.
            Text(
                text       = if (item.subjectType == 2) "Series" else "Movie",
                fontSize   = 10.sp,
                color      = AccentCyan.copy(alpha = 0.85f),
                fontWeight = FontWeight.Medium
            )
        }
    }
}
