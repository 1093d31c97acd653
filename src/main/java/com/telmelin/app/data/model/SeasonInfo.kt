/*
 * Normalizes a season record that Gson may fill using either of two key spellings. Getters pick
 * the first field present, giving a non-null season number, episode count, episode-number string
 * and episode list.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Holds the info for a single season.
 *
 * allEp is a comma-separated string of episode numbers (e.g. `"1,2,3,5,7"`).
 * When neither episodes nor allEp are given, episodes are numbered from 1 up to
 * the known episode count.
 */
data class SeasonInfo(
    @SerializedName("se")               val seRaw: Int? = null,
    @SerializedName("seasonNumber")     val seasonNumberRaw: Int? = null,
    @SerializedName("maxEp")            val maxEpRaw: Int? = null,
    @SerializedName("episodeCount")     val episodeCountRaw: Int? = null,
    @SerializedName("allEp")            val allEpRaw: String? = null,
    @SerializedName("episodes")         val episodesRaw: List<EpisodeInfo>? = null,
) {
    /**
     * Key se wins over seasonNumber; with neither, the season is 1.
     */
    val seasonNumber: Int get() = seRaw ?: seasonNumberRaw ?: 1
    val se: Int get() = seasonNumber
    /**
     * Falls back to the size of the supplied episode list, then to 1, so a season with no fields
     * set still reports one episode.
     */
    val maxEp: Int get() = maxEpRaw ?: episodeCountRaw ?: episodesRaw?.size ?: 1
    /**
     * The raw string is returned as given, unparsed, so it may list numbers that episodes drops.
     */
    val allEp: String get() = allEpRaw ?: (1..maxEp).joinToString(",")
    val episodes: List<EpisodeInfo>
        get() {
            val rawEpisodes = episodesRaw
            // A non-empty explicit list takes priority over allEp and the counts.
            if (!rawEpisodes.isNullOrEmpty()) return rawEpisodes

            val rawNumbers = allEpRaw
            if (!rawNumbers.isNullOrBlank()) {
                // Example: "1, x,3,-2" gives episodes 1 and 3, because non-numbers and values
                // below 1 are dropped; if nothing survives, the count fallback runs.
                val parsed = rawNumbers.split(",")
                    .mapNotNull { it.trim().toIntOrNull() }
                    .filter { it > 0 }
                if (parsed.isNotEmpty()) {
                    return parsed.map { num ->
                        EpisodeInfo(epRaw = num, title = "Episode $num")
                    }
                }
            }

            // Unlike maxEp, this defaults to 0, so a season with no count yields an empty list
            // rather than one episode.
            val count = maxEpRaw ?: episodeCountRaw ?: episodesRaw?.size ?: 0
            if (count <= 0) return emptyList()
            return (1..count).map { episode ->
                EpisodeInfo(epRaw = episode, title = "Episode $episode")
            }
        }
}
