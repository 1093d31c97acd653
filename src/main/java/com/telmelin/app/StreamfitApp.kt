/*
 * Sets up the whole process at startup. onCreate installs the crash reporter, creates the
 * notification channel and schedules the install-ping job. As Coil's ImageLoaderFactory, the app
 * supplies the shared image loader, with cache sizes chosen for low-RAM or TV devices. Memory
 * callbacks later empty that loader's memory cache.
 */
package com.telmelin.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache

class StreamfitApp : Application(), coil.ImageLoaderFactory {

    override fun onCreate() {
        super.onCreate()
        // Install crash reporter first, before the rest of the init
        com.telmelin.app.util.CrashReporter.install(this)

        createNotificationChannel()
        // Schedule the install-ping job
        com.telmelin.app.service.InstallPingJobService.schedule(this)
    }

    /**
     * Custom ImageLoader with memory + disk caching tuned per device class.
     * - diskCache: disk-backed so images survive app restarts / process death.
     * - allowRgb565: half the RAM per bitmap on most Android devices.
     * - crossfade: disabled on low-RAM devices and TV.
     */
    override fun newImageLoader(): ImageLoader {
        val am = getSystemService(android.content.Context.ACTIVITY_SERVICE)
            as? android.app.ActivityManager
        // A null ActivityManager counts as not low-RAM because of the == true check, so only the
        // TV test can then select the smaller caches.
        val isLowRam = am?.isLowRamDevice == true
            || com.telmelin.app.util.DeviceUtils.isTvDevice(this)

        // Memory cache: smaller on low-RAM devices
        val memoryPct = if (isLowRam) 0.12 else 0.18

        // Disk cache: smaller on low-RAM devices
        val diskBytes = if (isLowRam) 40L * 1024 * 1024   // 40 MB
                        else          80L * 1024 * 1024   // 80 MB

        // On a low-RAM device the disk cache is 40 * 1024 * 1024 = 41,943,040 bytes, and memory
        // gets 12% instead of 18%.
        return ImageLoader.Builder(this)
            .allowRgb565(true)
            .allowHardware(false) // keep software bitmaps
            .crossfade(!isLowRam)
            .respectCacheHeaders(false)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(memoryPct)
                    .build()
            }
            .diskCache {
                // The cache lives under cacheDir, so the system may delete it when storage runs
                // short, and images are then fetched again.
                DiskCache.Builder()
                    .directory(java.io.File(cacheDir, "coil_image_cache"))
                    .maxSizeBytes(diskBytes)
                    .build()
            }
            .build()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Release image memory under pressure
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            // Any level at or above RUNNING_LOW empties the memory cache, including the UI-hidden
            // and background levels, while RUNNING_MODERATE keeps it; disk images stay in both
            // cases.
            try {
                coil.Coil.imageLoader(this).memoryCache?.clear()
            } catch (_: Exception) {}
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        try {
            coil.Coil.imageLoader(this).memoryCache?.clear()
        } catch (_: Exception) {}
    }

    private fun createNotificationChannel() {
        try {
            // Channels exist only from API 26, and on older versions no channel is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
                    description = CHANNEL_DESC
                    enableLights(true)
                    enableVibration(true)
                }
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                notificationManager?.createNotificationChannel(channel)
            }
        } catch (_: Throwable) {
            // Safe: app can still run, just without notifications
        }
    }

    /**
     * Android keys a channel's user settings by CHANNEL_ID, so changing this id creates a new
     * channel with default settings.
     */
    companion object {
        const val CHANNEL_ID = "nxly_notifications"
        const val CHANNEL_NAME = "NXLY Notifications"
        const val CHANNEL_DESC = "Movie and TV show updates, new releases, and announcements"
    }
}
