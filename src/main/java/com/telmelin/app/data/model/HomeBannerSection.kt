/*
 * Gson wrapper for a section's banner items, which defaults to an empty list.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class HomeBannerSection(
    @SerializedName("items")
    val items: List<BannerItem> = emptyList(),
)
