/*
 * Reports this device and what it is playing to the backend through RetrofitClient's
 * sendHeartbeat. Callers record playback state with setWatching and clearWatching. Both the
 * repeating loop from startHeartbeat and the one-off sendImmediateWatchUpdate read that state at
 * the moment they send. The device id is made once, stored in shared preferences and then cached
 * in memory. Send errors are swallowed, so reporting never breaks the caller.
 */
package com.telmelin.app.data.analytics

import android.content.Context
import android.os.Build
import com.telmelin.app.data.api.RetrofitClient
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object AppAnalyticsManager {
    private const val PREFS_NAME = "telmelin_analytics"
    private const val KEY_DEVICE_ID = "device_id"
    
    /**
     * Keeps the running loop so that a new startHeartbeat call cancels it rather than starting a
     * second loop beside it.
     */
    private var heartbeatJob: Job? = null

    /**
     * The volatile fields make writes from any thread visible to the IO coroutines that read them.
     */
    @Volatile
    var cachedDeviceId: String? = null

    @Volatile
    var currentWatchingTitle: String? = null
    
    @Volatile
    var currentWatchingDetailPath: String? = null
    
    @Volatile
    var isCurrentlyPlaying: Boolean = false

    /**
     * Sends nothing itself. The new values go out with the next heartbeat or immediate update.
     */
    fun setWatching(title: String?, detailPath: String?, isPlaying: Boolean) {
        currentWatchingTitle = title
        currentWatchingDetailPath = detailPath
        isCurrentlyPlaying = isPlaying
    }

    fun clearWatching() {
        currentWatchingTitle = null
        currentWatchingDetailPath = null
        isCurrentlyPlaying = false
    }

    /**
     * Sends one report right away on IO, apart from the loop. It does not reset the loop's
     * 30-second wait.
     */
    fun sendImmediateWatchUpdate(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val deviceId = getDeviceId(context)
                val deviceModel = getDeviceModel()
                val osVersion = getOsVersion()
                val appVersion = getAppVersion()

                RetrofitClient.apiService.sendHeartbeat(mapOf(
                    "device_id" to deviceId,
                    "device_model" to deviceModel,
                    "os_version" to osVersion,
                    "app_version" to appVersion,
                    "current_watching" to (currentWatchingTitle ?: ""),
                    "detail_path" to (currentWatchingDetailPath ?: ""),
                    "is_watching" to if (isCurrentlyPlaying) "1" else "0"
                ))
            } catch (_: Exception) {
                // Ignore — best effort
            }
        }
    }

    fun getDeviceId(context: Context): String {
        // The memory cache is checked first. After that, a stored id is reused, and a missing or
        // blank one is replaced by a new random UUID saved with apply.
        cachedDeviceId?.let { return it }

        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_DEVICE_ID, null)
        if (id.isNullOrBlank()) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        cachedDeviceId = id
        return id
    }

    fun getDeviceModel(): String {
        // trim drops the edge space when one part is empty, so "" and "Pixel" give "Pixel".
        return "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    }

    fun getOsVersion(): String {
        return "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
    }

    fun getAppVersion(): String {
        return "1.0.37 (37)"
    }

    fun startHeartbeat(context: Context, scope: CoroutineScope) {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch(Dispatchers.IO) {
            // The device fields are read once when the loop starts. Only the watching fields are
            // read again on each tick.
            val deviceId = getDeviceId(context)
            val deviceModel = getDeviceModel()
            val osVersion = getOsVersion()
            val appVersion = getAppVersion()

            // The loop stops when the scope or the job is cancelled. delay also ends early when
            // cancelled.
            while (isActive) {
                try {
                    RetrofitClient.apiService.sendHeartbeat(mapOf(
                        "device_id" to deviceId,
                        "device_model" to deviceModel,
                        "os_version" to osVersion,
                        "app_version" to appVersion,
                        "current_watching" to (currentWatchingTitle ?: ""),
                        "detail_path" to (currentWatchingDetailPath ?: ""),
                        "is_watching" to if (isCurrentlyPlaying) "1" else "0"
                    ))
                } catch (_: Exception) {
                    // Ignore failures and retry on the next tick
                }
                // 30-second heartbeat interval
                delay(30_000)
            }
        }
    }
}
