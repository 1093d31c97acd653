/*
 * Models a live match decoded by Gson, where several fields can arrive under either snake_case or
 * camelCase keys. Both spellings are kept as nullable properties, and computed getters pick one,
 * falling back to empty strings or defaults. The streamLinks getter prefers the typed camelCase
 * list and falls back to an untyped stream_links value read as a list of maps. Both paths fill in
 * missing license keys from the root DRM key. Getters recompute on every access, so nothing is
 * cached.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

/** Live match entry; accepts both snake_case and camelCase keys for several fields. */
data class LiveSportItem(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",

    @SerializedName("match_title") val matchTitleRaw: String? = null,

    @SerializedName("league") val league: String = "",

    @SerializedName("match_time") val matchTime: String = "",

    @SerializedName("logo") val logo: String = "",

    @SerializedName("cover_image") val coverImageRaw: String? = null,
    @SerializedName("coverImage") val coverImageCamel: String? = null,
    @SerializedName("thumbnail") val thumbnailRaw: String? = null,

    @SerializedName("drm_key") val rootDrmKey: String? = null,
    @SerializedName("drmKey") val rootDrmKeyCamel: String? = null,

    @SerializedName("team1_name") val team1NameRaw: String? = null,
    @SerializedName("team1Name") val team1NameCamel: String? = null,

    @SerializedName("team2_name") val team2NameRaw: String? = null,
    @SerializedName("team2Name") val team2NameCamel: String? = null,

    @SerializedName("team1_logo") val team1LogoRaw: String? = null,
    @SerializedName("team1Logo") val team1LogoCamel: String? = null,

    @SerializedName("team2_logo") val team2LogoRaw: String? = null,
    @SerializedName("team2Logo") val team2LogoCamel: String? = null,

    @SerializedName("stream_links") val streamLinksRaw: Any? = null,
    @SerializedName("streamLinks") val streamLinksList: List<StreamLinkItem>? = null
) {
    /**
     * A non-blank title wins. For example, title "" with match_title null gives "Live Match".
     */
    val matchTitle: String get() = title.ifBlank { matchTitleRaw ?: "Live Match" }
    /**
     * The order is snake_case cover, camelCase cover, thumbnail, then the non-null logo, so the
     * result is never null.
     */
    val coverUrl: String get() = (coverImageRaw ?: coverImageCamel ?: thumbnailRaw ?: logo).trim()

    /**
     * Here camelCase takes priority over snake_case, unlike the cover and DRM key getters. If both
     * are missing the result is "".
     */
    val team1Name: String get() = team1NameCamel ?: team1NameRaw ?: ""
    val team2Name: String get() = team2NameCamel ?: team2NameRaw ?: ""

    val team1Logo: String get() = team1LogoCamel ?: team1LogoRaw ?: ""
    val team2Logo: String get() = team2LogoCamel ?: team2LogoRaw ?: ""

    /**
     * The key is trimmed, so a whitespace-only key counts as blank in the checks below.
     */
    val defaultDrmKey: String get() = (rootDrmKey ?: rootDrmKeyCamel ?: "").trim()

    /**
     * Parsed stream entries. When a link has no license key of its own,
     * the root-level DRM key is used instead.
     */
    val streamLinks: List<StreamLinkItem>
        get() {
            val parsedItems = streamLinksList
            // An empty typed list is treated as absent, so parsing falls through to the raw value.
            if (!parsedItems.isNullOrEmpty()) {
                // Inject root drm_key into any link that lacks its own license
                val root = defaultDrmKey
                return if (root.isNotBlank()) {
                    // For example, with root "abc", a link with a blank key gets "abc", while
                    // links that have their own key are unchanged.
                    parsedItems.map { item ->
                        if (item.licenseKey.isBlank()) item.copy(licenseKeyCamel = root)
                        else item
                    }
                } else {
                    parsedItems
                }
            }

            val raw = streamLinksRaw
            // Gson decodes the untyped value into plain lists and maps. Any other shape, such as a
            // string or an object, ends in the empty list.
            if (raw is List<*>) {
                // Elements that are not maps are dropped. A missing label becomes "Server" and a
                // missing url becomes "".
                return raw.mapNotNull { element ->
                    (element as? Map<*, *>)?.let { map ->
                        val label = map["label"] as? String ?: "Server"
                        val url = map["url"] as? String ?: ""
                        // Priority: per-server key fields, then the root DRM key if not blank
                        val licenseKey = map["license_key"] as? String
                            ?: map["licenseKey"] as? String
                            ?: map["drm_key"] as? String
                            ?: map["key"] as? String
                            ?: defaultDrmKey.takeIf { it.isNotBlank() }

                        StreamLinkItem(
                            label = label,
                            url = url,
                            licenseKeyCamel = licenseKey
                        )
                    }
                }
            }

            // This is reached when neither the typed list nor a raw list is present.
            return emptyList()
        }
}
