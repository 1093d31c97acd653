/*
 * Suspends while the history manager loads recent watch history for the given context, then
 * returns it unchanged.
 */
package com.telmelin.app.ui.home

import android.content.Context
import com.telmelin.app.data.local.RecentHistoryManager
import com.telmelin.app.data.local.WatchHistoryItem

internal suspend fun fetchHistory(context: Context): List<WatchHistoryItem> =
    RecentHistoryManager.getRecentHistory(context)
