/*
 * Keys each lazy item by its index, channel id and name.
 */
package com.telmelin.app.ui.livetv

import com.telmelin.app.data.model.LiveTvChannel

internal val LiveTvChannelKey: (index: Int, item: LiveTvChannel) -> Any = { index, channel ->
    "ltv_${index}_${channel.id}_${channel.name}"
}
