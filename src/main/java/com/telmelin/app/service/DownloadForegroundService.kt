/*
 * Keeps the download queue running in the foreground while MediaDownloadManager has pending or
 * downloading items. On start it reconciles stored statuses (refreshDownloadStatuses), then
 * follows downloadsFlow: every change updates one ongoing progress notification, and once no
 * item is pending or downloading the service stops itself.
 */
package com.telmelin.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.telmelin.app.R
import com.telmelin.app.data.local.DownloadItem
import com.telmelin.app.data.local.DownloadStatus
import com.telmelin.app.data.local.MediaDownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DownloadForegroundService : Service() {

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.createNotificationChannel(channel)
        }
        goForeground(MediaDownloadManager.downloadsFlow.value)
        MediaDownloadManager.refreshDownloadStatuses(applicationContext)
        scope.launch {
            MediaDownloadManager.downloadsFlow.collect { items ->
                val active = items.filter { it.status == DownloadStatus.PENDING || it.status == DownloadStatus.DOWNLOADING }
                if (active.isEmpty()) {
                    ServiceCompat.stopForeground(this@DownloadForegroundService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    stopSelf()
                } else {
                    (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                        ?.notify(NOTIFICATION_ID, buildNotification(active))
                }
            }
        }
    }

    // Every startForegroundService call must be answered with startForeground.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        goForeground(MediaDownloadManager.downloadsFlow.value)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun goForeground(items: List<DownloadItem>) {
        val active = items.filter { it.status == DownloadStatus.PENDING || it.status == DownloadStatus.DOWNLOADING }
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, buildNotification(active),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        )
    }

    // Shows the first downloading item's title and progress, and how many items are queued.
    private fun buildNotification(active: List<DownloadItem>) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.app_logo)
            .setContentTitle("Downloading ${active.size} file(s)")
            .apply {
                val current = active.firstOrNull { it.status == DownloadStatus.DOWNLOADING } ?: active.firstOrNull()
                if (current != null) {
                    setContentText(current.title)
                    setProgress(100, current.getProgressPercent(), current.totalBytes <= 0L)
                }
            }
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    companion object {
        private const val CHANNEL_ID = "telmelin_downloads"
        private const val NOTIFICATION_ID = 4201

        // Safe to call on every start and resume: a running service only posts its notification
        // again.
        fun startService(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, DownloadForegroundService::class.java))
        }
    }
}
