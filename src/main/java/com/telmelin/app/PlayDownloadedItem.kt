/*
 * Opens PlayerActivity for a downloaded item, copying its play URI, title, ids, cover and season
 * and episode numbers into intent extras under the keys the player reads.
 */
package com.telmelin.app

import android.content.Context
import android.content.Intent
import com.telmelin.app.data.local.DownloadItem
import com.telmelin.app.ui.player.PlayerActivity

class PlayDownloadedItem(private val context: Context) : (DownloadItem) -> Unit {
    override fun invoke(item: DownloadItem) {
        val intent = Intent(context, PlayerActivity::class.java).apply {
            putExtra("EXTRA_STREAM_URL", item.getPlayUri())
            putExtra("EXTRA_VIDEO_TITLE", item.title)
            putExtra("EXTRA_SUBJECT_ID", item.subjectId)
            putExtra("EXTRA_DETAIL_PATH", item.detailPath)
            putExtra("EXTRA_COVER_URL", item.coverUrl)
            putExtra("EXTRA_SEASON_NUM", item.seasonNum)
            putExtra("EXTRA_EPISODE_NUM", item.episodeNum)
            // The start position is always 0 and the offline flag is always true on this path.
            putExtra("EXTRA_START_POSITION_MS", 0L)
            putExtra("EXTRA_IS_OFFLINE", true)
        }
        context.startActivity(intent)
    }
}
