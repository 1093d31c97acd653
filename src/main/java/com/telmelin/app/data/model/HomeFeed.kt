/*
 * Gson model of the home feed, which may list its sections under either of two keys.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class HomeFeed(
    @SerializedName("items")
    val itemsRaw: List<HomeSection>? = null,
    /**
     * This key is the fallback when `items` is empty or absent.
     */
    @SerializedName("operatingList")
    val operatingList: List<HomeSection>? = null,
) {
    /**
     * A non-empty itemsRaw wins. For example, itemsRaw=[] with operatingList=[A] yields [A], and
     * both null yields [].
     */
    val items: List<HomeSection> get() = itemsRaw?.takeIf { it.isNotEmpty() } ?: operatingList ?: emptyList()
}
