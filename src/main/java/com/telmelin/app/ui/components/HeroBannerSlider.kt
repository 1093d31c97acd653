/*
 * Shows a full-width, auto-advancing carousel of banner slides with a title, genre tag, rating and
 * two buttons, and a row of page dots. The banner list drives a HorizontalPager, and each page
 * resolves its text and image from the BannerItem, falling back to its subject and then to fixed
 * defaults. A coroutine keyed on the list and on a shared focus flag advances one page every six
 * seconds. Each page's two buttons write that flag whenever their focus changes, which stops and
 * later restarts the timer. Every click path on a slide calls onBannerClick with that slide's
 * BannerItem.
 */
package com.telmelin.app.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.telmelin.app.data.model.BannerItem
import com.telmelin.app.ui.theme.AccentCyan
import com.telmelin.app.ui.theme.AccentEmerald
import com.telmelin.app.ui.theme.AccentGold
import com.telmelin.app.ui.theme.BgDark
import com.telmelin.app.ui.theme.TextPrimary
import com.telmelin.app.util.DeviceUtils
import kotlinx.coroutines.delay

@Composable
fun HeroBannerSlider(
    banners: List<BannerItem>,
    modifier: Modifier = Modifier,
    onBannerClick: (BannerItem) -> Unit
) {
    // With an empty list nothing at all is drawn, so the caller's modifier and the space it sets
    // aside are dropped too.
    if (banners.isEmpty()) return

    val context = LocalContext.current
    // Remembered without a key, so the TV check runs once while this composable stays in the
    // composition. Every size, padding and font choice below branches on this flag.
    val isTvDevice = remember { DeviceUtils.isTvDevice(context) }
    // The page count is a lambda, so the pager reads banners.size each time it needs it rather
    // than keeping the size from the first composition.
    val pagerState = rememberPagerState(pageCount = { banners.size })
    var isBannerButtonFocused by remember { mutableStateOf(false) }

    // Because both values are keys, any change to the list or to the focus flag cancels the
    // running loop and starts a new one. So the six-second wait starts over after focus leaves the
    // buttons.
    LaunchedEffect(banners, isBannerButtonFocused) {
        // While a button is focused the effect returns at once, and no timer runs until the flag
        // flips back.
        if (isBannerButtonFocused) return@LaunchedEffect
        while (true) {
            delay(6000L)
            // Checked again after each wait, so a single banner never scrolls and a focus change
            // during the delay stops the move.
            if (banners.size > 1 && !isBannerButtonFocused) {
                // Wraps around: with 3 banners and currentPage 2, (2 + 1) % 3 gives 0, so the
                // carousel goes back to the first slide.
                val nextPage = (pagerState.currentPage + 1) % banners.size
                pagerState.animateScrollToPage(
                    page = nextPage,
                    pageOffsetFraction = 0f,
                    animationSpec = tween(durationMillis = 550)
                )
            }
        }
    }

    // On TV the carousel is taller (285dp against 215dp), inset 24dp on each side and given
    // rounded corners; elsewhere it runs edge to edge with square corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(if (isTvDevice) 285.dp else 215.dp)
            .padding(horizontal = if (isTvDevice) 24.dp else 0.dp, vertical = 0.dp)
            .clip(RoundedCornerShape(if (isTvDevice) 20.dp else 0.dp))
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize()
        ) { page ->
            val banner = banners.getOrNull(page) ?: return@HorizontalPager
            val subject = banner.subject
            // A null or empty banner title falls back to the subject's title, then to "Trending".
            // If the subject's title is an empty string, that empty string is shown.
            val title = (banner.title ?: "").ifEmpty { subject?.title ?: "Trending" }
            val rating = subject?.imdbRatingValue ?: "7.5"
            // The genres string is split on commas and only the first entry is shown, trimmed:
            // "Drama, Thriller" shows "Drama". With no subject or no genres the tag reads
            // "Action".
            val genresList = (subject?.genres ?: "Action").split(",")
            val primaryGenre = genresList.firstOrNull()?.trim() ?: "Featured"

            // The banner's own image wins. If it is null or empty, the subject's cover URL is used
            // instead, and if both are missing an empty string is passed to the loader.
            val rawBannerImage = banner.image.orEmpty().ifEmpty { subject?.coverUrl.orEmpty() }
            // Keyed on the URL, so the request is rebuilt only when the image changes, not on each
            // recomposition. Both target sizes keep a 16:9 shape (960x540 on TV, 720x405
            // elsewhere). allowRgb565 lets Coil decode into the 16-bit RGB_565 format when it can,
            // which uses half the memory of ARGB_8888.
            val bannerModel = remember(rawBannerImage) {
                ImageRequest.Builder(context)
                    .data(rawBannerImage)
                    .size(if (isTvDevice) 960 else 720, if (isTvDevice) 540 else 405)
                    .allowRgb565(true)
                    .build()
            }

            // Tapping anywhere on the slide has the same effect as the two buttons below.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { onBannerClick(banner) }
            ) {
                AsyncImage(
                    model = bannerModel,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                // A left-to-right scrim that fades to transparent darkens the side where the text
                // sits. It is much stronger on TV (0.90 alpha against 0.45) because the text
                // column there is narrower and sits over more of the image.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    BgDark.copy(alpha = if (isTvDevice) 0.90f else 0.45f),
                                    BgDark.copy(alpha = if (isTvDevice) 0.45f else 0.10f),
                                    Color.Transparent
                                )
                            )
                        )
                )

                // The second scrim runs top to bottom and ends in solid BgDark, so the slide's
                // lower edge turns into the plain background color.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Black.copy(alpha = 0.25f),
                                    Color.Transparent,
                                    BgDark.copy(alpha = 0.55f),
                                    BgDark.copy(alpha = 0.92f),
                                    BgDark
                                )
                            )
                        )
                )

                // On TV the text column takes only 65% of the width and leaves the right side of
                // the image clear. On other devices it spans the full width.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth(if (isTvDevice) 0.65f else 1f)
                        .padding(
                            horizontal = if (isTvDevice) 28.dp else 14.dp,
                            vertical = if (isTvDevice) 22.dp else 14.dp
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The genre pill uses the same RoundedCornerShape for both its fill and
                        // its border, so the two outlines match.
                        Box(
                            modifier = Modifier
                                .background(AccentEmerald.copy(alpha = 0.20f), RoundedCornerShape(20.dp))
                                .border(1.dp, AccentEmerald.copy(alpha = 0.55f), RoundedCornerShape(20.dp))
                                .padding(horizontal = 10.dp, vertical = 3.dp)
                        ) {
                            Text(
                                text = primaryGenre,
                                color = AccentEmerald,
                                fontSize = if (isTvDevice) 11.5.sp else 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        // The "ULTRA HD" badge appears on every slide when running on TV, whatever
                        // the item is. It is never shown on other devices.
                        if (isTvDevice) {
                            Box(
                                modifier = Modifier
                                    .background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(20.dp))
                                    .padding(horizontal = 9.dp, vertical = 3.dp)
                            ) {
                                Text(
                                    text = "ULTRA HD",
                                    color = AccentCyan,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Black,
                                    letterSpacing = 0.8.sp
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(if (isTvDevice) 8.dp else 4.dp))

                    // The title is limited to one line and cut off with an ellipsis, so a long
                    // title cannot push the rating row and buttons out of the slide.
                    Text(
                        text = title,
                        fontWeight = FontWeight.Black,
                        fontSize = if (isTvDevice) 26.sp else 18.sp,
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    Spacer(modifier = Modifier.height(if (isTvDevice) 10.dp else 4.dp))

                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.Star,
                                contentDescription = "Rating",
                                modifier = Modifier.size(16.dp),
                                tint = AccentGold
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            // A missing subject or rating value shows "7.5".
                            Text(
                                text = rating,
                                fontWeight = FontWeight.Bold,
                                fontSize = if (isTvDevice) 14.sp else 12.5.sp,
                                color = TextPrimary
                            )
                        }

                        // Each button gets its own remembered interaction source, and both
                        // clickable and focusable use it, so the focus state read here follows
                        // that button's real focus.
                        val playInteractionSource = remember { MutableInteractionSource() }
                        val isPlayFocused by playInteractionSource.collectIsFocusedAsState()

                        val watchInteractionSource = remember { MutableInteractionSource() }
                        val isWatchFocused by watchInteractionSource.collectIsFocusedAsState()

                        // Pause auto-scrolling while either banner button has focus
                        LaunchedEffect(isPlayFocused, isWatchFocused) {
                            // This is the only place the shared focus flag is written, and it is a
                            // key of the auto-scroll effect above. Focusing either button stops
                            // the carousel, and moving focus away restarts the timer; a page the
                            // pager composes beside the current one leaves the flag alone.
                            if (isPlayFocused || isWatchFocused || page == pagerState.currentPage) {
                                isBannerButtonFocused = isPlayFocused || isWatchFocused
                            }
                        }

                        // This button has no ripple (indication = null). Focus is shown instead by
                        // a 6% enlargement and a 2.5dp white border. The padding comes last in the
                        // chain, so it is inner space inside the clipped gradient pill.
                        Box(
                            modifier = Modifier
                                .height(if (isTvDevice) 38.dp else 34.dp)
                                .graphicsLayer {
                                    // Scaling in graphicsLayer changes only how the pill is drawn,
                                    // not its measured size, so the neighbouring rating and button
                                    // do not move when focus arrives.
                                    val scale = if (isPlayFocused) 1.06f else 1f
                                    scaleX = scale
                                    scaleY = scale
                                }
                                .clip(RoundedCornerShape(50.dp))
                                .background(Brush.horizontalGradient(listOf(AccentEmerald, AccentCyan)))
                                .border(
                                    BorderStroke(
                                        width = if (isPlayFocused) 2.5.dp else 0.dp,
                                        // A zero width still draws a hairline, so it is transparent
                                        color = if (isPlayFocused) Color.White else Color.Transparent
                                    ),
                                    RoundedCornerShape(50.dp)
                                )
                                .clickable(interactionSource = playInteractionSource, indication = null) {
                                    onBannerClick(banner)
                                }
                                .focusable(interactionSource = playInteractionSource)
                                .padding(horizontal = if (isTvDevice) 20.dp else 16.dp, vertical = 0.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(5.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.PlayArrow,
                                    contentDescription = "Play",
                                    modifier = Modifier.size(17.dp),
                                    tint = Color.Black
                                )
                                Text(
                                    text = "Watch Now",
                                    fontSize = if (isTvDevice) 13.5.sp else 12.5.sp,
                                    fontWeight = FontWeight.Black,
                                    color = Color.Black
                                )
                            }
                        }

                        // The second pill follows the same focus pattern, with its own interaction
                        // source. When focused it gets a tinted fill and a thicker border in the
                        // fixed focus color. Its click opens the same banner as the first pill.
                        Surface(
                            modifier = Modifier
                                .height(if (isTvDevice) 38.dp else 34.dp)
                                .graphicsLayer {
                                    val scale = if (isWatchFocused) 1.06f else 1f
                                    scaleX = scale
                                    scaleY = scale
                                }
                                .clickable(
                                    interactionSource = watchInteractionSource,
                                    indication = null
                                ) {
                                    onBannerClick(banner)
                                }
                                .focusable(interactionSource = watchInteractionSource),
                            shape = RoundedCornerShape(50.dp),
                            color = if (isWatchFocused) Color(0xFF00F0FF).copy(alpha = 0.25f) else Color.White.copy(alpha = 0.12f),
                            border = BorderStroke(
                                width = if (isWatchFocused) 2.5.dp else 1.dp,
                                color = if (isWatchFocused) Color(0xFF00F0FF) else Color.White.copy(alpha = 0.22f)
                            )
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = if (isTvDevice) 24.dp else 20.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(7.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.PlayArrow,
                                    contentDescription = "Watch Now",
                                    modifier = Modifier.size(15.dp),
                                    tint = Color.White
                                )
                                Text(
                                    text = "Watch Now",
                                    fontSize = if (isTvDevice) 14.sp else 13.sp,
                                    fontWeight = FontWeight.Black,
                                    color = Color.White
                                )
                            }
                        }
                    }
                }
            }
        }

        // The dots sit at the bottom-right, 26dp above the bottom edge, and are drawn over the
        // pager because they come after it in the same Box.
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(start = 0.dp, top = 0.dp, end = 16.dp, bottom = 26.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // At most 8 dots are drawn. With 10 banners, pages 8 and 9 have no dot, so none is
            // highlighted while they show.
            for (index in 0 until minOf(banners.size, 8)) {
                val isSelected = pagerState.currentPage == index
                // Each dot animates its own width, 5dp when idle and 18dp when current, over
                // 350ms, so the highlight appears to slide when the page changes.
                val width by animateDpAsState(
                    targetValue = if (isSelected) 18.dp else 5.dp,
                    animationSpec = tween(durationMillis = 350),
                    label = "dotWidth"
                )
                // Idle dots use a two-stop gradient of one color, which draws as a flat fill and
                // keeps both branches of the background a Brush.
                Box(
                    modifier = Modifier
                        .height(4.5.dp)
                        .width(width)
                        .clip(CircleShape)
                        .background(
                            if (isSelected) Brush.horizontalGradient(listOf(AccentEmerald, AccentCyan))
                            else Brush.horizontalGradient(listOf(Color.White.copy(alpha = 0.35f), Color.White.copy(alpha = 0.35f)))
                        )
                )
            }
        }
    }
}
