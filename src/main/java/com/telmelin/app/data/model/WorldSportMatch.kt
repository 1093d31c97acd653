/*
 * Holds one sport event parsed by Gson and derives display text and playable servers from it. The
 * team names and the event details are all cut from displayTitle, which prefers teams over title.
 * Each derived property re-runs its regex on every read.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class WorldSportMatch(
    @SerializedName("match_id") val matchId: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("teams") val teams: String? = null,
    @SerializedName("league") val league: String = "",
    @SerializedName("sport") val sport: String = "",
    @SerializedName("status") val status: String = "live",
    @SerializedName("status_display") val statusDisplay: String = "LIVE",
    @SerializedName("thumbnail") val thumbnail: String = "",
    @SerializedName("viewers") val viewers: String? = null,
    @SerializedName("viewers_type") val viewersType: String? = null,
    @SerializedName("server_urls") val serverUrls: List<String> = emptyList()
) {
    val isLive: Boolean get() = status.equals("live", true) || statusDisplay.equals("LIVE", true)

    val displayTitle: String
        get() = teams?.takeIf { it.isNotBlank() } ?: title.takeIf { it.isNotBlank() } ?: "Live Match"

    // Parse team1 using Regex to split "vs" (e.g., "Team A vs Team B")
    val team1: String
        get() {
            val fullTitle = displayTitle
            // Splits on "vs" or "vs." in any letter case with whitespace on both sides. "A vs. B"
            // gives two parts, and a title without it comes back whole.
            val parts = fullTitle.split(Regex("(?i)\\s+vs\\.?\\s+"))
            return if (parts.size >= 2) parts[0].trim() else fullTitle
        }

    // Parse team2 using Regex, and strip out trailing metadata
    val team2: String
        get() {
            val fullTitle = displayTitle
            val parts = fullTitle.split(Regex("(?i)\\s+vs\\.?\\s+"))
            if (parts.size >= 2) {
                val rawTeam2 = parts[1].trim()
                // Remove metadata like "(2nd December...)" or text starting after a hyphen
                return rawTeam2.replace(Regex("(?i)(\\d+(st|nd|rd|th)\\s+[a-z]+.*|\\(.*\\)|-.*)"), "").trim()
            }
            return ""
        }

    // Extract event metadata (ordinal date or parenthesized text), falling back to the league
    val extraInfo: String
        get() {
            val fullTitle = displayTitle
            val match = Regex("(?i)(\\d+(?:st|nd|rd|th)\\s+[A-Za-z]+.*|\\(.*\\))").find(fullTitle)
            val info = match?.value?.trim()?.removePrefix("(")?.removeSuffix(")")
            // Only the first match counts, so "A vs B (Final)" gives "Final".
            return if (info.isNullOrBlank()) league else info
        }

    fun getActiveServers(): List<StreamLinkItem> {
        // Blank URLs are dropped before numbering, so the labels stay consecutive: ["", "u"] gives
        // one item, "Server 1".
        return serverUrls.filter { it.isNotBlank() }.mapIndexed { index, url ->
            StreamLinkItem("Server ${index + 1}", url)
        }
    }
}
