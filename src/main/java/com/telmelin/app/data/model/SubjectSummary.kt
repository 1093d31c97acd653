/*
 * Holds one title entry as Gson parses it and turns its loosely typed fields into plain display
 * strings. Several raw fields accept more than one JSON shape. Each getter picks a string from
 * whichever shape arrives, and falls back to a fixed default when the field is null or of another
 * type.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class SubjectSummary(
    @SerializedName("subjectId")
    val subjectIdRaw: String? = null,
    @SerializedName("id")
    val idRaw: String? = null,
    @SerializedName("title")
    val title: String = "",
    @SerializedName("cover")
    val coverRaw: Any? = null, // Can be String or Object (e.g., {"url": "..."})
    @SerializedName("imdbRatingValue")
    val imdbRatingValueRaw: Any? = "7.5",
    @SerializedName("releaseDate")
    val releaseDate: String? = null, // e.g., "2024-01-15"
    @SerializedName("genre")
    val genreRaw: Any? = null, // Can be String or List<String>
    @SerializedName("detailPath")
    val detailPathRaw: String? = null,
    @SerializedName("subjectType")
    val subjectType: Int = 1,
    @SerializedName("hasResource")
    val hasResource: Boolean? = true,
    @SerializedName("isCam")
    val isCam: Boolean? = false
) {
    // Prefer a non-blank subjectId, then fall back to id
    val subjectId: String get() = subjectIdRaw?.takeIf { it.isNotBlank() } ?: idRaw ?: ""
    /**
     * A blank or null detail path falls back to the resolved subject id, so the result is empty
     * only when both ids are missing.
     */
    val detailPath: String get() = detailPathRaw?.takeIf { it.isNotBlank() } ?: subjectId

    val imdbRatingValue: String get() {
        // A number is printed with toString, so a parsed 8.0 gives "8.0". Null or any other type
        // gives "7.5".
        return when (imdbRatingValueRaw) {
            is String -> imdbRatingValueRaw
            is Number -> imdbRatingValueRaw.toString()
            else -> "7.5"
        }
    }

    val coverUrl: String get() {
        return when (val cover = coverRaw) {
            is String -> cover
            is Map<*, *> -> (cover["url"] as? String) ?: ""
            else -> ""
        }
    }

    val genres: String get() {
        return when (val genre = genreRaw) {
            is String -> genre
            is List<*> -> genre.filterIsInstance<String>().joinToString(", ")
            else -> "Action"
        }
    }

    /**
     * Keeps the text before the first hyphen, so "2024-01-15" gives "2024". Only a null date gives
     * "2026". An empty string gives "".
     */
    val releaseYear: String get() = releaseDate?.split("-")?.firstOrNull() ?: "2026"
}
