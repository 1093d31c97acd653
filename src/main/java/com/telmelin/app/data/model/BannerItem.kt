/*
 * Gson-mapped banner entry whose computed properties turn blank or missing JSON fields into
 * non-null strings, so callers read subjectId, detailPath and imageUrl rather than the raw
 * nullable fields.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

// ── Banner / home feed ────────────────────────────────────────────
data class BannerItem(
    @SerializedName("subjectId")   val subjectIdRaw:   String?        = null,
    @SerializedName("id")          val idRaw:          String?        = null,
    @SerializedName("title")       val title:          String         = "",
    @SerializedName("content")     val content:        String?        = null,
    @SerializedName("image")       val imageRaw:       Any?           = null,
    @SerializedName("detailPath")  val detailPathRaw:  String?        = null,
    @SerializedName("subjectType") val subjectType:    Int            = 1,
    @SerializedName("subject")     val subject:        SubjectDetail? = null,
) {
    /**
     * A blank subjectId falls back to id, and a null id yields an empty string.
     */
    val subjectId:  String get() = subjectIdRaw?.takeIf { it.isNotBlank() } ?: idRaw ?: ""
    /**
     * Falls back to the nested subject's path, then to subjectId, so it never returns null.
     */
    val detailPath: String get() = detailPathRaw?.takeIf { it.isNotBlank() }
        ?: subject?.detailPath?.takeIf { it.isNotBlank() }
        ?: subjectId
    /**
     * image may arrive as a plain string or as an object with a url key; any other shape gives an
     * empty string.
     */
    val imageUrl:   String get() = when (imageRaw) {
        is String -> imageRaw
        is Map<*, *> -> imageRaw["url"] as? String ?: ""
        else -> ""
    }
    val image: String get() = imageUrl
}
