/*
 * Describes one playable stream source read by Gson, with a label, a URL, optional headers and a
 * license key that may arrive under any of three keys.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class StreamLinkItem(
    @SerializedName("label") val label: String = "Server 1",
    @SerializedName("url") val url: String = "",
    @SerializedName("license_key") val licenseKeySnake: String? = null,
    @SerializedName("licenseKey") val licenseKeyCamel: String? = null,
    @SerializedName("drm_key") val drmKey: String? = null,
    @SerializedName("headers") val headers: Map<String, String>? = null,
) {
    /**
     * The camelCase key wins, then snake_case, then drm_key; the result is trimmed and is empty
     * when none is set.
     */
    val licenseKey: String
        get() = (licenseKeyCamel ?: licenseKeySnake ?: drmKey ?: "").trim()
}
