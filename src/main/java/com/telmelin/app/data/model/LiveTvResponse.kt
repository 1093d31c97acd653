/*
 * Gson wrapper for the live TV API reply: a status code plus the channel list.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class LiveTvResponse(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("list") val list: List<LiveTvChannel> = emptyList()
)
