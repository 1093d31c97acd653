/*
 * Wraps a span function that takes the channel into the (scope, index) form a lazy grid expects,
 * looking the channel up in items on each call.
 */
package com.telmelin.app.ui.livetv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.telmelin.app.data.model.LiveTvChannel

private fun IndexedChannelSpan(
    span: (LazyGridItemSpanScope, Int, LiveTvChannel) -> GridItemSpan,
    items: List<LiveTvChannel>
): (LazyGridItemSpanScope, Int) -> GridItemSpan = { scope, index -> span(scope, index, items[index]) }
