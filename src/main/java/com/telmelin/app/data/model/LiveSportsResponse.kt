package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * The whole Sports API response
 * The list sits under the "list" key
 */
data class LiveSportsResponse(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("list") val list: List<LiveSportItem> = emptyList()
)
