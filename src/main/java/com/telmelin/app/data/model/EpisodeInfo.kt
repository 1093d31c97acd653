/*
 * Gson model of one episode, whose number may arrive under either of two JSON keys.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class EpisodeInfo(
    @SerializedName("ep")
    val epRaw: Int? = null,
    @SerializedName("episodeNumber")
    val episodeNumberRaw: Int? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("detailPath")
    val detailPath: String? = null,
) {
    /**
     * Uses ep first, then episodeNumber, else 1. For example, ep=null and episodeNumber=4 gives 4.
     */
    val episodeNumber: Int get() = epRaw ?: episodeNumberRaw ?: 1
}
