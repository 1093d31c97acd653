/*
 * A Gson model for a title's detail response where several fields come under alternative keys or
 * in varying JSON shapes. Raw values are kept loosely typed, and computed getters normalise each
 * one to a string with a fallback default.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

// ── Detail ───────────────────────────────────────────────────────

data class SubjectDetail(
    @SerializedName("subjectId") val subjectIdRaw: String? = null,
    @SerializedName("id") val idRaw: String? = null,
    @SerializedName("title") val title: String = "",
    @SerializedName("cover") val coverRaw: Any? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("genre") val genreRaw: Any? = null,
    @SerializedName("imdbRatingValue") val imdbRatingValueRaw: Any? = "7.5",
    @SerializedName("releaseDate") val releaseDate: String? = null,
    @SerializedName("countryName") val countryName: String? = "",
    @SerializedName("duration") val durationRaw: Any? = null,
    @SerializedName("subjectType") val subjectType: Int = 1,
    @SerializedName("detailPath") val detailPathRaw: String? = null,
    @SerializedName("seasons") val seasons: List<SeasonInfo>? = null,
    @SerializedName("dubs") val dubs: List<DubInfo>? = null
) {
    /**
     * An id that is null or blank falls back to idRaw, then "". The detail path in turn falls back
     * to this id.
     */
    val subjectId: String get() = if (subjectIdRaw.isNullOrBlank()) idRaw ?: "" else subjectIdRaw
    val detailPath: String get() = if (detailPathRaw.isNullOrBlank()) subjectId else detailPathRaw
    /**
     * With Gson, a JSON number in an Any field becomes a Double, so 8 renders as "8.0". A missing
     * value or any other type gives "7.5".
     */
    val imdbRatingValue: String get() = when (val rating = imdbRatingValueRaw) {
        is String -> rating
        is Number -> rating.toString()
        else -> "7.5"
    }

    val duration: String get() = when (val length = durationRaw) {
        is String -> length
        is Number -> {
            // Numbers are treated as seconds and truncated to whole minutes: 5400 gives "90 min",
            // while 45 gives "45" with no unit.
            val longVal = length.toLong()
            val min = longVal / 60
            if (min > 0) "$min min" else "$longVal"
        }
        else -> "120 min"
    }

    /**
     * The cover is either a plain URL string or an object whose "url" entry holds it.
     */
    val coverUrl: String get() = when (val cover = coverRaw) {
        is String -> cover
        is Map<*, *> -> cover["url"] as? String ?: ""
        else -> ""
    }

    /**
     * Non-string list items are dropped, so ["Drama","Crime"] gives "Drama, Crime", and a missing
     * genre gives "Movie".
     */
    val genres: String get() = when (val genre = genreRaw) {
        is String -> genre
        is List<*> -> genre.filterIsInstance<String>().joinToString(", ")
        else -> "Movie"
    }
}
