/*
 * Stores one saved playback position for a title, with an optional dub choice, and derives display
 * values from it: a progress percentage and a badge joining season/episode with a dub label.
 */
package com.telmelin.app.data.local

data class WatchHistoryItem(
    val subjectId: String,
    val detailPath: String,
    val title: String,
    val coverUrl: String,
    val streamUrl: String,
    val positionMs: Long,
    val durationMs: Long,
    val subjectType: Int = 1,
    val seasonNum: Int = 1,
    val episodeNum: Int = 1,
    val dubLanguage: String? = null,
    val dubSubjectId: String? = null,
    val dubDetailPath: String? = null,
    val dubName: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
) {
    /**
     * Integer division truncates, so 45,000 of 120,000 ms gives 37; a duration of zero or less
     * yields 0, and an overshoot clamps to 100.
     */
    val progressPercent: Int
        get() = if (durationMs > 0) ((positionMs * 100) / durationMs).toInt().coerceIn(0, 100) else 0

    val episodeBadge: String
        get() {
            // Only subjectType 2 gets a season/episode part, such as "S1 E3".
            val seasonEpisode = if (subjectType == 2) {
                "S$seasonNum E$episodeNum"
            } else {
                ""
            }

            return when {
                seasonEpisode.isNotBlank() && dubBadge.isNotBlank() -> "$seasonEpisode • $dubBadge"
                seasonEpisode.isNotBlank() -> seasonEpisode
                dubBadge.isNotBlank() -> dubBadge
                else -> ""
            }
        }

    val dubBadge: String
        get() {
            // A non-blank dubLanguage wins over dubName, even when it is "original"
            val raw = dubLanguage?.takeIf { it.isNotBlank() } ?: dubName?.takeIf { it.isNotBlank() }
            // A blank label or "original" in any case gives an empty string, so episodeBadge
            // leaves it out.
            return raw?.takeIf { it.isNotBlank() && !it.equals("original", ignoreCase = true) }.orEmpty()
        }
}
