/*
 * Builds list keys from the position and the event id, such as "ev_3_abc".
 */
package com.telmelin.app.ui.liveevents

import com.telmelin.app.data.model.LiveSportItem

internal object LiveEventKey : Function2<Int, LiveSportItem, Any> {
    override fun invoke(index: Int, item: LiveSportItem): Any {
        return "ev_${index}_${item.id}"
    }
}
