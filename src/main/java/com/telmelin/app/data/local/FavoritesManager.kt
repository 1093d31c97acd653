/*
 * Stores the titles added to My List as a Gson-encoded JSON list in SharedPreferences, most
 * recently added first. Like RecentSearchManager, each item is identified by its subjectId, or by
 * its detailPath when subjectId is blank; adding a title already listed moves it to the front.
 */
package com.telmelin.app.data.local

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telmelin.app.data.model.SubjectSummary

object FavoritesManager {
    private const val PREFS_NAME = "telmelin_favorites"
    private const val KEY_FAVORITE_ITEMS = "favorite_items"
    private val gson = Gson()

    fun getFavorites(context: Context): List<SubjectSummary> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_FAVORITE_ITEMS, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<SubjectSummary>>() {}.type
            gson.fromJson<List<SubjectSummary>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun addFavorite(context: Context, item: SubjectSummary) {
        val uniqueKey = item.subjectId.ifBlank { item.detailPath }
        // Items with neither identifier could not be opened again, so they are not stored.
        if (uniqueKey.isBlank()) return
        val current = getFavorites(context).toMutableList()
        current.removeAll { (it.subjectId.ifBlank { it.detailPath }) == uniqueKey }
        current.add(0, item)
        save(context, current)
    }

    fun removeFavorite(context: Context, item: SubjectSummary) {
        val uniqueKey = item.subjectId.ifBlank { item.detailPath }
        val current = getFavorites(context).toMutableList()
        current.removeAll { (it.subjectId.ifBlank { it.detailPath }) == uniqueKey }
        save(context, current)
    }

    private fun save(context: Context, items: List<SubjectSummary>) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_FAVORITE_ITEMS, gson.toJson(items)).apply()
    }
}
