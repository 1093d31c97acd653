/*
 * Gson-mapped audio dub entry whose computed properties pick the first non-blank of two
 * alternative JSON keys. Callers therefore always get non-null display names, language codes and
 * paths.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

// ── Dubs ──────────────────────────────────────────────────────────
data class DubInfo(
    @SerializedName("lanName")   val lanNameRaw:   String? = null,
    @SerializedName("name")      val nameRaw:      String? = null,
    @SerializedName("lanCode")   val lanCodeRaw:   String? = null,
    @SerializedName("language")  val languageRaw:  String? = null,
    @SerializedName("subjectId") val subjectIdRaw:  String? = null,
    @SerializedName("detailPath") val detailPathRaw: String? = null,
    @SerializedName("original")  val original:     Boolean? = false,
) {
    /**
     * lanName is preferred over name, and if both are blank the fixed label Audio Dub is used.
     */
    val name:       String get() = lanNameRaw?.takeIf { it.isNotBlank() }
                                ?: nameRaw?.takeIf { it.isNotBlank() }
                                ?: "Audio Dub"
    val lanName:    String get() = name
    /**
     * With no language code, the display name stands in, so lanName Hindi with no codes gives
     * Hindi.
     */
    val language:   String get() = lanCodeRaw?.takeIf { it.isNotBlank() }
                                ?: languageRaw?.takeIf { it.isNotBlank() }
                                ?: name
    /**
     * Unlike name and language, a present but blank id is returned unchanged.
     */
    val subjectId:  String get() = subjectIdRaw ?: ""
    val detailPath: String get() = detailPathRaw ?: ""
}
