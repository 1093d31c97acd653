/*
 * Builds an item key from the position and the id, so repeated ids stay distinct.
 */
package com.telmelin.app.ui.tv

import com.telmelin.app.data.model.LiveSportItem

internal val TvLiveEventKey = { index: Int, item: LiveSportItem ->
    "tvev_${index}_${item.id}"
}
