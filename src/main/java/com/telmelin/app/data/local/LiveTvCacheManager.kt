/*
 * Stores the Live TV channel list as Gson JSON in its own SharedPreferences file with a save
 * timestamp, and treats it as stale after 5 hours. saveChannelsCache writes both in one edit,
 * isCacheExpired checks presence and age, and getCachedChannels decodes without any filtering.
 */
package com.telmelin.app.data.local

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telmelin.app.data.model.LiveTvChannel

/**
 * Manages caching of Live TV channels.
 */
object LiveTvCacheManager {

    private const val PREF_NAME = "telmelin_livetv_cache"
    private const val KEY_CHANNELS = "cached_livetv_channels"
    private const val KEY_TIMESTAMP = "cached_livetv_timestamp"
    
    // 5 hours expiry
    private const val CACHE_EXPIRY_MS = 5 * 60 * 60 * 1000L

    private val gson = Gson()

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun isCacheExpired(context: Context): Boolean {
        val prefs = getPrefs(context)
        val timestamp = prefs.getLong(KEY_TIMESTAMP, 0L)
        // Missing channels or a zero timestamp means expired; otherwise, for example, a save 6
        // hours ago gives 21,600,000 ms, over the 18,000,000 ms limit.
        if (!prefs.contains(KEY_CHANNELS) || timestamp == 0L) return true
        return (System.currentTimeMillis() - timestamp) > CACHE_EXPIRY_MS
    }

    fun getCachedChannels(context: Context): List<LiveTvChannel> {
        val json = getPrefs(context).getString(KEY_CHANNELS, null) ?: return emptyList()
        return try {
            gson.fromJson(json, object : TypeToken<List<LiveTvChannel>>() {}.type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    fun saveChannelsCache(context: Context, channels: List<LiveTvChannel>) {
        // An empty list never overwrites the stored channels or their timestamp.
        if (channels.isEmpty()) return
        val prefs = getPrefs(context)
        try {
            prefs.edit()
                .putString(KEY_CHANNELS, gson.toJson(channels))
                .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
                .apply()
        } catch (_: Exception) {}
    }
}
