package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Đại diện toàn bộ phản hồi API Sports
 * Danh sách nằm ở key "list"
 */
data class LiveSportsResponse(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("list") val list: List<LiveSportItem> = emptyList()
)
