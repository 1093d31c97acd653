/*
 * Adapts an (index, channel) key function to index-only form by looking up items.
 */
package com.telmelin.app.ui.livetv

import com.telmelin.app.data.model.LiveTvChannel

internal fun IndexedChannelKey(
    key: (Int, LiveTvChannel) -> Any,
    items: List<LiveTvChannel>
): (Int) -> Any = { key(it, items[it]) }
