/*
 * Keeps the home screen's banners and sections as Gson JSON in a private SharedPreferences file,
 * along with a save timestamp that makes them stale after 24 hours. saveHomeCache writes both
 * lists and the time in one edit. isCacheExpired checks that all three keys exist and how old the
 * timestamp is. The getters decode the JSON and drop every item AdultContentFilter flags, so
 * filtering runs on each read rather than on write. Any decode failure yields an empty list.
 */
package com.telmelin.app.data.local

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telmelin.app.data.model.BannerItem
import com.telmelin.app.data.model.HomeSection
import com.telmelin.app.util.AdultContentFilter

/**
 * Manages caching of home screen content (banners and sections).
 */
object HomeCacheManager {

    private const val PREF_NAME = "telmelin_home_cache"
    private const val KEY_BANNERS = "cached_banners"
    private const val KEY_SECTIONS = "cached_sections"
    private const val KEY_TIMESTAMP = "cached_timestamp"
    
    // 24 hours expiry
    private const val CACHE_EXPIRY_MS = 24 * 60 * 60 * 1000L

    private val gson = Gson()

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun isCacheExpired(context: Context): Boolean {
        val prefs = getPrefs(context)
        val timestamp = prefs.getLong(KEY_TIMESTAMP, 0L)
        val hasBanners = prefs.contains(KEY_BANNERS)
        val hasSections = prefs.contains(KEY_SECTIONS)
        
        // The cache counts as expired unless both lists and a nonzero timestamp were written, so a
        // partial or never-saved cache forces a reload.
        if (!hasBanners || !hasSections || timestamp == 0L) return true
        // Example: a save 25 hours ago gives 90,000,000 ms, above the 86,400,000 ms limit, so this
        // returns true; exactly 24 hours is not yet expired.
        return (System.currentTimeMillis() - timestamp) > CACHE_EXPIRY_MS
    }

    fun getCachedBanners(context: Context): List<BannerItem> {
        val json = getPrefs(context).getString(KEY_BANNERS, null) ?: return emptyList()
        return try {
            // The anonymous TypeToken keeps the generic element type so Gson builds BannerItem
            // objects rather than maps; a JSON null decodes to null, which becomes an empty list.
            val rawList: List<BannerItem> = gson.fromJson(json, object : TypeToken<List<BannerItem>>() {}.type) 
                ?: emptyList()
            // FILTER: Remove any adult content from the local cache
            rawList.filter { !AdultContentFilter.isAdult(it.title, it.subject?.genres, it.detailPath, it.imageUrl) }
        } catch (e: Exception) { 
            emptyList() 
        }
    }

    fun getCachedSections(context: Context): List<HomeSection> {
        val json = getPrefs(context).getString(KEY_SECTIONS, null) ?: return emptyList()
        return try {
            val rawList: List<HomeSection> = gson.fromJson(json, object : TypeToken<List<HomeSection>>() {}.type) 
                ?: emptyList()
            
            // FILTER: Remove any adult content from the local cache
            rawList.mapNotNull { section ->
                val filteredSubjects = section.subjects?.filter { 
                    !AdultContentFilter.isAdult(it.title, it.genres, it.detailPath, it.coverUrl) 
                }
                
                val filteredBannerItems = section.banner?.items?.filter {
                    !AdultContentFilter.isAdult(it.title, it.subject?.genres, it.detailPath, it.imageUrl)
                }

                // A section survives only if at least one subject or banner item remains after
                // filtering; a section whose lists are both null is dropped as well.
                if (filteredSubjects.isNullOrEmpty() && filteredBannerItems.isNullOrEmpty()) {
                    null // Skip empty sections
                } else {
                    // Subjects are replaced by the filtered list, which may be null; the banner is
                    // rebuilt only when it had an item list, otherwise it is kept unchanged.
                    section.copy(
                        subjects = filteredSubjects,
                        banner = if (filteredBannerItems != null) section.banner?.copy(items = filteredBannerItems) else section.banner
                    )
                }
            }
        } catch (e: Exception) { 
            emptyList() 
        }
    }

    fun saveHomeCache(context: Context, banners: List<BannerItem>, sections: List<HomeSection>) {
        // Two empty lists are ignored and the previous cache stays; if only one is empty it is
        // still written, and isCacheExpired will then treat that empty list as fresh data.
        if (banners.isEmpty() && sections.isEmpty()) return
        val prefs = getPrefs(context)
        try {
            prefs.edit()
                .putString(KEY_BANNERS, gson.toJson(banners))
                .putString(KEY_SECTIONS, gson.toJson(sections))
                .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
                .apply()
        } catch (_: Exception) {}
    }

    fun clearCache(context: Context) {
        // Removes every key in this preferences file, which holds only this object's banners,
        // sections and timestamp.
        getPrefs(context).edit().clear().apply()
    }
}
