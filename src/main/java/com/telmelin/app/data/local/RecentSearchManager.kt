/*
 * Stores up to 30 clicked search results as a Gson-encoded JSON list in SharedPreferences, most
 * recent first. Each item is identified by its subjectId, or by its detailPath when subjectId is
 * blank, and saveClickedItem and removeItem both match on that key. Saving removes any earlier
 * entry with the same key before re-inserting it at the front.
 */
package com.telmelin.app.data.local

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telmelin.app.data.model.SubjectSummary

object RecentSearchManager {
    private const val PREFS_NAME = "telmelin_search_history"
    private const val KEY_SEARCH_ITEMS = "recent_search_items"
    private const val MAX_ITEMS = 30
    private val gson = Gson()

    fun getRecentItems(context: Context): List<SubjectSummary> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key returns an empty list before parsing; a parse failure or null result also
        // returns an empty list.
        val json = prefs.getString(KEY_SEARCH_ITEMS, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<SubjectSummary>>() {}.type
            gson.fromJson<List<SubjectSummary>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveClickedItem(context: Context, item: SubjectSummary) {
        val current = getRecentItems(context).toMutableList()
        // Example: subjectId "" and detailPath "p1" give the key "p1"; an item with subjectId "42"
        // is keyed "42" whatever its detailPath.
        val uniqueKey = item.subjectId.ifBlank { item.detailPath }
        // Items with neither identifier are never stored.
        if (uniqueKey.isBlank()) return

        // Remove old duplicate entry if exists
        current.removeAll { (it.subjectId.ifBlank { it.detailPath }) == uniqueKey }
        
        // Add to the very beginning (Most Recently Clicked)
        current.add(0, item)

        // Cap at maximum of 30 entries
        val truncated = if (current.size > MAX_ITEMS) {
            // Only the first 30, the most recent clicks, are kept.
            current.take(MAX_ITEMS)
        } else {
            current
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_SEARCH_ITEMS, gson.toJson(truncated)).apply()
    }

    fun removeItem(context: Context, item: SubjectSummary) {
        val current = getRecentItems(context).toMutableList()
        // A blank key matches only stored items whose own key is blank, which saveClickedItem
        // never stores, so the list is rewritten unchanged.
        val uniqueKey = item.subjectId.ifBlank { item.detailPath }
        current.removeAll { (it.subjectId.ifBlank { it.detailPath }) == uniqueKey }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_SEARCH_ITEMS, gson.toJson(current)).apply()
    }

    fun clearAll(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().remove(KEY_SEARCH_ITEMS).apply()
    }
}
