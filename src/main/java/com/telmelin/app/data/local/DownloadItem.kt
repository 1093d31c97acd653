/*
 * Holds one download's identity, source URL and local path, with byte counters and a status that
 * are mutable so progress can be updated in place. Helpers turn those counters into a percentage
 * and a size label, and choose between the local file and the remote URL for playback.
 */
package com.telmelin.app.data.local

import android.net.Uri
import java.io.File
import java.text.DecimalFormat

data class DownloadItem(
    val downloadId    : Long,
    val subjectId     : String,
    val detailPath    : String,
    val title         : String,
    val coverUrl      : String,
    val quality       : String,
    val downloadUrl   : String,
    val localFilePath : String,
    var totalBytes    : Long   = 0L,
    var downloadedBytes: Long  = 0L,
    var status        : DownloadStatus = DownloadStatus.DOWNLOADING,
    val isSeries      : Boolean = false,
    val seriesTitle   : String  = "",
    val seasonNum     : Int     = 1,
    val episodeNum    : Int     = 1,
    val addedTime     : Long   = System.currentTimeMillis()
) {
    /**
     * Integer division truncates, so 50 MB downloaded of 200 MB gives 25. An unknown total of 0
     * reports 0, and any overshoot is capped at 100.
     */
    fun getProgressPercent(): Int =
        if (totalBytes > 0) ((downloadedBytes * 100) / totalBytes).toInt().coerceIn(0, 100) else 0

    fun getFormattedSize(): String {
        // When the total size is unknown, the bytes downloaded so far are shown instead.
        val bytes = if (totalBytes > 0) totalBytes else downloadedBytes
        return formatFileSize(bytes)
    }

    // Plays the local file when it exists and is non-empty, otherwise the remote URL
    fun getPlayUri(): String {
        val file = File(localFilePath)
        // Any non-empty file counts, so a partly written file is also played locally.
        return if (file.exists() && file.length() > 0) {
            Uri.fromFile(file).toString()
        } else {
            downloadUrl
        }
    }

    companion object {
        /**
         * Divides by 1024 per unit and picks the largest unit that reaches 1, with one decimal in
         * the default locale's format: 1,572,864 bytes is 1536 KB, or 1.5 MB, so it gives "1.5MB".
         */
        fun formatFileSize(bytes: Long): String {
            if (bytes <= 0) return "0 MB"
            val df  = DecimalFormat("0.0")
            val kb  = bytes / 1024.0
            val mb  = kb / 1024.0
            val gb  = mb / 1024.0
            return when {
                gb >= 1.0 -> "${df.format(gb)}GB"
                mb >= 1.0 -> "${df.format(mb)}MB"
                else      -> "${df.format(kb)}KB"
            }
        }
    }
}
