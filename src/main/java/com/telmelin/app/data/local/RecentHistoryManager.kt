/*
 * Keeps a watch-history list in one SharedPreferences file as a Gson-encoded JSON array, and
 * per-episode resume positions for series in a second file. saveProgress writes both, episode keys
 * first, then rebuilds the list with the newest entry at the front, keeping at most 25.
 * getSavedPosition reads them back, trying the exact episode key before falling back to the list.
 * Every public method is @Synchronized on this object, so the read-modify-write in saveProgress
 * cannot interleave with other calls from this process.
 */
package com.telmelin.app.data.local

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object RecentHistoryManager {
    private const val PREF_NAME = "telmelin_recent_history"
    private const val KEY_HISTORY = "watch_history_list"
    private const val PREF_EPISODES = "telmelin_episode_progress"
    private val gson = Gson()

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private fun getEpisodePrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_EPISODES, Context.MODE_PRIVATE)

    /**
     * A missing key, a parse failure or a null result from Gson all give an empty list, so corrupt
     * stored JSON reads the same as no history.
     */
    @Synchronized
    fun getRecentHistory(context: Context): List<WatchHistoryItem> {
        return try {
            val json = getPrefs(context).getString(KEY_HISTORY, null) ?: return emptyList()
            val type = object : TypeToken<List<WatchHistoryItem>>() {}.type
            gson.fromJson<List<WatchHistoryItem>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Blank arguments never match, so calling with both identifiers blank returns null; because
     * the list is newest first, the first match is the most recent save.
     */
    @Synchronized
    fun getHistoryForSubject(context: Context, subjectId: String, detailPath: String = ""): WatchHistoryItem? {
        return getRecentHistory(context).find { item ->
            if (subjectId.isNotBlank() && item.subjectId == subjectId) return@find true
            if (detailPath.isNotBlank() && item.detailPath == detailPath) return@find true
            false
        }
    }

    @Synchronized
    fun saveProgress(
        context: Context,
        subjectId: String,
        detailPath: String,
        title: String,
        coverUrl: String,
        streamUrl: String,
        positionMs: Long,
        durationMs: Long,
        subjectType: Int = 1,
        seasonNum: Int = 1,
        episodeNum: Int = 1,
        dubLanguage: String? = null,
        dubSubjectId: String? = null,
        dubDetailPath: String? = null,
        dubName: String? = null
    ) {
        // A call with no title and no identifiers is ignored, but a title alone is enough to store
        // an entry.
        if (title.isBlank() && subjectId.isBlank() && detailPath.isBlank()) return

        try {
            // Negative positions are clamped to 0 before either store sees them.
            val sanitizedPos = positionMs.coerceAtLeast(0L)
            
            // If subjectType is series (2), save exact episode position separately
            if (subjectType == 2) {
                val epEditor = getEpisodePrefs(context).edit()
                if (subjectId.isNotBlank()) {
                    // Example: subjectId "abc", season 2, episode 5 gives key "abc_s2_e5"; both
                    // identifier keys are written so getSavedPosition can find the episode by
                    // either one.
                    epEditor.putLong("${subjectId}_s${seasonNum}_e${episodeNum}", sanitizedPos)
                }
                if (detailPath.isNotBlank()) {
                    epEditor.putLong("${detailPath}_s${seasonNum}_e${episodeNum}", sanitizedPos)
                }
                epEditor.apply()
            }

            val list = getRecentHistory(context).toMutableList()

            // Find the existing item before filtering so its fields can fill in blank arguments
            val existingItem = list.firstOrNull { item ->
                (subjectId.isNotBlank() && item.subjectId == subjectId) ||
                (detailPath.isNotBlank() && item.detailPath == detailPath) ||
                (subjectId.isEmpty() && streamUrl.isNotBlank() && item.streamUrl == streamUrl)
            }

            // Remove old entry for this subject if any
            list.removeAll { item ->
                if (subjectId.isNotBlank() && item.subjectId == subjectId) return@removeAll true
                if (detailPath.isNotBlank() && item.detailPath == detailPath) return@removeAll true
                if (subjectId.isEmpty() && streamUrl.isNotBlank() && item.streamUrl == streamUrl) return@removeAll true
                false
            }

            // A zero or negative duration keeps the previous entry's value, e.g. durationMs 0 with
            // a stored 3600000 stays 3600000; with no previous entry it becomes 0.
            val effectiveDuration = if (durationMs > 0) durationMs else existingItem?.durationMs ?: 0L
            
            // Inserting at index 0 keeps the list newest first, so the take(25) below drops the
            // oldest entries.
            list.add(
                0,
                WatchHistoryItem(
                    subjectId = subjectId,
                    detailPath = detailPath,
                    title = title.ifBlank { existingItem?.title ?: "Watching" },
                    coverUrl = coverUrl.ifBlank { existingItem?.coverUrl ?: "" },
                    streamUrl = streamUrl.ifBlank { existingItem?.streamUrl ?: "" },
                    positionMs = sanitizedPos,
                    durationMs = effectiveDuration,
                    subjectType = subjectType,
                    seasonNum = seasonNum,
                    episodeNum = episodeNum,
                    dubLanguage = dubLanguage?.takeIf { it.isNotBlank() } ?: existingItem?.dubLanguage,
                    dubSubjectId = dubSubjectId?.takeIf { it.isNotBlank() } ?: existingItem?.dubSubjectId,
                    dubDetailPath = dubDetailPath?.takeIf { it.isNotBlank() } ?: existingItem?.dubDetailPath,
                    dubName = dubName?.takeIf { it.isNotBlank() } ?: existingItem?.dubName,
                    timestamp = System.currentTimeMillis()
                )
            )

            // Cap history at the 25 most recent entries
            val truncated = list.take(25)

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a later read in this process already sees the new list.
            val newJson = gson.toJson(truncated)
            getPrefs(context).edit().putString(KEY_HISTORY, newJson).apply()
        } catch (e: Exception) {
            // Failures are only logged; episode positions applied above may already be saved even
            // if the list write did not happen.
            e.printStackTrace()
        }
    }

    @Synchronized
    fun getSavedPosition(
        context: Context,
        streamUrl: String = "",
        subjectId: String = "",
        detailPath: String = "",
        seasonNum: Int = 1,
        episodeNum: Int = 1,
        subjectType: Int = 1
    ): Long {
        // For series the per-episode key is checked by subjectId, then by detailPath; contains()
        // lets a stored position of 0 count as found rather than missing.
        if (subjectType == 2) {
            val prefs = getEpisodePrefs(context)
            val exactKeySub = "${subjectId}_s${seasonNum}_e${episodeNum}"
            val exactKeyDet = "${detailPath}_s${seasonNum}_e${episodeNum}"
            
            if (subjectId.isNotBlank() && prefs.contains(exactKeySub)) {
                return prefs.getLong(exactKeySub, 0L)
            }
            if (detailPath.isNotBlank() && prefs.contains(exactKeyDet)) {
                return prefs.getLong(exactKeyDet, 0L)
            }
            
            // Fallback to the history item if episode cache isn't fully populated
            val historyItem = getRecentHistory(context).find { item ->
                (subjectId.isNotBlank() && item.subjectId == subjectId || detailPath.isNotBlank() && item.detailPath == detailPath) &&
                        item.seasonNum == seasonNum && item.episodeNum == episodeNum
            }
            return historyItem?.positionMs ?: 0L
        }

        val list = getRecentHistory(context)
        // This uses the same matching as saveProgress, with the stream URL considered only when
        // subjectId is empty, so it finds the entry that saveProgress replaced.
        val item = list.find { entry ->
            (subjectId.isNotBlank() && entry.subjectId == subjectId) ||
                    (detailPath.isNotBlank() && entry.detailPath == detailPath) ||
                    (subjectId.isEmpty() && streamUrl.isNotBlank() && entry.streamUrl == streamUrl)
        }
        return item?.positionMs ?: 0L
    }

    @Synchronized
    fun getSavedPosition(context: Context, streamUrl: String, subjectId: String, detailPath: String = ""): Long {
        // Season, episode and type are fixed to 1, so this overload always takes the non-series
        // path.
        return getSavedPosition(context, streamUrl, subjectId, detailPath, 1, 1, 1)
    }

    @Synchronized
    fun removeHistoryItem(context: Context, subjectId: String, streamUrl: String = "") {
        try {
            val list = getRecentHistory(context).toMutableList()
            // Only subjectId is compared, and the stream URL for an entry saved without one, as
            // saveProgress keys it; per-episode positions for that subject stay in the episode file.
            list.removeAll { it.subjectId == subjectId && (subjectId.isNotEmpty() || it.streamUrl == streamUrl) }
            val newJson = gson.toJson(list)
            getPrefs(context).edit().putString(KEY_HISTORY, newJson).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    fun clearHistory(context: Context) {
        getPrefs(context).edit().remove(KEY_HISTORY).apply()
        // This wipes the whole episode file, so every series position is lost, not just those
        // linked to listed entries.
        getEpisodePrefs(context).edit().clear().apply()
    }
}
