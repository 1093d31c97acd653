/*
 * Builds a lazy-list key from index, name and id, so duplicate channels stay distinct.
 */
package com.telmelin.app.ui.tv

import com.telmelin.app.data.model.LiveTvChannel

private object ChannelKey : Function2<Int, LiveTvChannel, Any> {
    override fun invoke(index: Int, channel: LiveTvChannel): Any {
        return "ch_${index}_${channel.name}_${channel.id}"
    }
}
