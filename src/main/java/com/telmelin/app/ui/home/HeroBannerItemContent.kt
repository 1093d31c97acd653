/*
 * Builds the lazy-list item that shows the hero banner slider from the current banner list and
 * sends taps to a BannerClickHandler.
 */
package com.telmelin.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telmelin.app.data.model.BannerItem
import com.telmelin.app.ui.components.HeroBannerSlider

/**
 * Reading banners.value inside the lambda makes the slider recompose when the state changes. The
 * handler is remembered per onMediaClick, so recompositions reuse one instance until the callback
 * changes.
 */
internal fun heroBannerItemContent(
        onMediaClick: (String, String, Int) -> Unit,
        banners: MutableState<List<BannerItem>>
): @Composable LazyItemScope.() -> Unit = {
    HeroBannerSlider(
            banners = banners.value,
            onBannerClick = remember<(BannerItem) -> Unit>(onMediaClick) { BannerClickHandler(onMediaClick) }
    )
}
