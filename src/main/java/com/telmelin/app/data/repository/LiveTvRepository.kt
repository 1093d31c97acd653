/*
 * Fetches live sports matches and a channel playlist over HTTP on the IO dispatcher, sharing one
 * OkHttpClient and Gson instance. Sports sources are tried in list order until one yields a
 * non-empty match list; otherwise an empty list is returned. Channels are served from
 * LiveTvCacheManager unless a refresh is forced or the cache is expired or empty. In that case the
 * M3U playlist is downloaded, parsed into channels merged by name and saved back to the cache, and
 * any failure falls back to the cached list.
 */
package com.telmelin.app.data.repository

import android.content.Context
import com.google.gson.Gson
import com.telmelin.app.data.local.LiveTvCacheManager
import com.telmelin.app.data.model.LiveTvChannel
import com.telmelin.app.data.model.StreamLinkItem
import com.telmelin.app.data.model.WorldSportMatch
import com.telmelin.app.data.model.WorldSportsResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Repository for World Sports API and Free Live TV M3U Playlist parsing.
 *
 * World Sports sources are tried in order; the first one returning matches wins.
 */
class LiveTvRepository {

    /**
     * Order matters: getWorldSports stops at the first URL whose response parses to at least one
     * match.
     */
    private val worldSportsUrls = listOf(
        "https://sports-feed.example/api/world-sports.json",
        "https://sports-api.example/api/sports/live"
    )
    private val m3uUrl = "https://playlist.example/iptv/playlist.m3u"

    private val gson = Gson()
    /**
     * Shared by both fetch methods; a slow connect or read throws, which the callers catch and
     * treat as a failed source.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun getWorldSports(): List<WorldSportMatch> = withContext(Dispatchers.IO) {
        for (url in worldSportsUrls) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile)")
                    .build()

                val response = okHttpClient.newCall(request).execute()
                if (response.isSuccessful) {
                    // A missing body becomes an empty string, for which Gson returns null, and the
                    // null check below treats that as no data.
                    val json = response.body?.string() ?: ""
                    val data = gson.fromJson(json, WorldSportsResponse::class.java)
                    if (data != null && data.matches.isNotEmpty()) {
                        return@withContext data.matches
                    }
                } else response.close()
            } catch (_: Exception) {
                // Continue to next source
            }
        }
        // Reached only when every source threw, answered unsuccessfully or had no matches.
        emptyList()
    }

    suspend fun getChannels(context: Context, forceRefresh: Boolean = false): List<LiveTvChannel> = withContext(Dispatchers.IO) {
        val cached = LiveTvCacheManager.getCachedChannels(context)
        val cacheExpired = LiveTvCacheManager.isCacheExpired(context)

        // If we have non-expired cache and don't need refresh, return cache instantly
        if (!forceRefresh && !cacheExpired && cached.isNotEmpty()) {
            return@withContext cached
        }

        // Only a non-empty parse result replaces the cache, so an empty or malformed playlist
        // leaves the previous cached list in place.
        try {
            val request = Request.Builder()
                .url(m3uUrl)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14)")
                .build()

            val response = okHttpClient.newCall(request).execute()
            if (response.isSuccessful) {
                val content = response.body?.string() ?: ""
                val parsed = parseM3u(content)
                if (parsed.isNotEmpty()) {
                    LiveTvCacheManager.saveChannelsCache(context, parsed)
                    return@withContext parsed
                }
            } else response.close()
        } catch (_: Exception) {
            // Fall through to cached data
        }

        // Fallback after a failed, unsuccessful or empty download; it may be stale, or empty if
        // nothing was ever cached.
        cached
    }

    /**
     * Works in two passes: it first collects one RawChannel per #EXTINF entry that has a URL, then
     * merges entries sharing a case-insensitive name into one LiveTvChannel with numbered server
     * links.
     */
    private fun parseM3u(m3uContent: String): List<LiveTvChannel> {
        val lines = m3uContent.lines()
        val rawChannels = mutableListOf<RawChannel>()

        // These are reassigned at every #EXTINF line, so attributes never carry over from one
        // entry to the next.
        var currentTitle = ""
        var currentLogo = ""
        var currentCategory = "General"

        val groupTitleRegex = Regex("group-title=\"([^\"]*)\"")
        val logoRegex = Regex("tvg-logo=\"([^\"]*)\"")
        val nameRegex = Regex("tvg-name=\"([^\"]*)\"")

        var i = 0
        while (i < lines.size) {
            val line = lines[i].trim()
            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                // Extract category
                currentCategory = groupTitleRegex.find(line)?.groupValues?.get(1)?.trim()
                    ?.takeIf { it.isNotBlank() } ?: "General"

                // Extract logo
                currentLogo = logoRegex.find(line)?.groupValues?.get(1)?.trim() ?: ""

                // Extract display name (try tvg-name first, then after last comma)
                val tvgName = nameRegex.find(line)?.groupValues?.get(1)?.trim()
                val commaName = line.substringAfterLast(",").trim()
                // A line with no comma yields the whole line as commaName, so "Live Channel" is
                // used only when the text after the last comma is blank.
                currentTitle = when {
                    !tvgName.isNullOrBlank() -> tvgName
                    commaName.isNotBlank() -> commaName
                    else -> "Live Channel"
                }

                // Scan subsequent lines for the first non-comment URL
                var foundUrl: String? = null
                // Skips blank lines and # lines to reach the stream URL. Setting i to that URL
                // lets the outer i++ resume after it. If no URL is found, i is unchanged and the
                // entry is dropped.
                for (j in (i + 1) until lines.size) {
                    val candidate = lines[j].trim()
                    if (candidate.isNotBlank() && !candidate.startsWith("#")) {
                        foundUrl = candidate
                        i = j // advance outer loop past this URL
                        break
                    }
                }

                if (!foundUrl.isNullOrBlank()) {
                    rawChannels.add(RawChannel(currentTitle, currentLogo, currentCategory, foundUrl))
                }
            }
            i++
        }

        // The key is lowercased and trimmed, so "News One" and "news one " merge, while the first
        // entry's original name is kept.
        val grouped = rawChannels.groupBy { it.name.lowercase().trim() }
        return grouped.values.map { channelsWithSameName ->
            val first = channelsWithSameName.first()
            val logo = channelsWithSameName.firstOrNull { it.logoUrl.isNotBlank() }?.logoUrl ?: ""
            // Prefers the first specific category. For example, [General, Backup, Sports] yields
            // Sports, and [General, Backup] falls back to the first entry's General.
            val category = channelsWithSameName.firstOrNull { 
                it.category.isNotBlank() && !it.category.equals("Backup", true) && !it.category.equals("General", true)
            }?.category ?: first.category

            // URLs equal after trimming collapse into one link; three distinct URLs become Server
            // 1, Server 2 and Server 3 in playlist order.
            val streamLinks = channelsWithSameName.distinctBy { it.streamUrl.trim() }.mapIndexed { index, channel ->
                StreamLinkItem(
                    label = "Server ${index + 1}",
                    url = channel.streamUrl
                )
            }

            // The id is the hash of the first entry's name, so it stays stable across refreshes
            // only while that spelling and case stay the same.
            LiveTvChannel(
                id = first.name.hashCode().toString(),
                name = first.name,
                logo = logo,
                category = category,
                streamLinks = streamLinks
            )
        }
    }

    /**
     * One playlist entry before merging; name is the already resolved display title.
     */
    private data class RawChannel(val name: String, val logoUrl: String, val category: String, val streamUrl: String)
}
