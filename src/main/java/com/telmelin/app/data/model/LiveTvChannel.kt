/*
 * Gson model of one live TV channel. Every field has a default, and activeServers picks which link
 * list to play.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * One live TV channel
 * Uses "servers" if present, otherwise "streamLinks"
 */
data class LiveTvChannel(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("logo") val logo: String = "",
    @SerializedName("category") val category: String = "General",
    @SerializedName("servers") val servers: List<StreamLinkItem> = emptyList(),
    @SerializedName("streamLinks") val streamLinks: List<StreamLinkItem> = emptyList()
) {
    /**
     * Has no backing field, so it is recomputed on each read: servers if it has any entry, else
     * streamLinks, which may also be empty.
     */
    val activeServers: List<StreamLinkItem>
        get() = if (servers.isNotEmpty()) servers else streamLinks
}
