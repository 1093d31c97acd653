/*
 * Reports a null content type for every index in the list.
 */
package com.telmelin.app.ui.tv

import com.telmelin.app.data.model.LiveSportItem

internal class TvLiveEventItemType(private val items: List<LiveSportItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { _ -> null }
}
