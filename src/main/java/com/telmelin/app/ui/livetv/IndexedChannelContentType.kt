/*
 * Returns a null content type for every index; indexing items still throws when out of range.
 */
package com.telmelin.app.ui.livetv

import com.telmelin.app.data.model.LiveTvChannel

internal fun IndexedChannelContentType(
    items: List<LiveTvChannel>
): (index: Int) -> Any? = { items[it]; null }
