/*
 * Builds lazy-list keys from position and id, so repeated ids still stay distinct.
 */
package com.telmelin.app.ui.home

import com.telmelin.app.data.model.LiveSportItem

class LiveSportKey : Function2<Int, LiveSportItem, Any> {
    override fun invoke(index: Int, sport: LiveSportItem): Any = "sport_${index}_${sport.id}"
}
