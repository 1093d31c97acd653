/*
 * Wraps the list array of banner items, which decodes as empty when absent.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class BannerList(
    @SerializedName("list") val list: List<BannerItem> = emptyList(),
)
