/*
 * Gson target for the sports feed JSON, mapping its snake_case keys to match counts and the match
 * list, each with an empty default.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class WorldSportsResponse(
    @SerializedName("total_matches") val totalMatches: Int = 0,
    @SerializedName("live_count") val liveCount: Int = 0,
    @SerializedName("upcoming_count") val upcomingCount: Int = 0,
    @SerializedName("matches") val matches: List<WorldSportMatch> = emptyList()
)
