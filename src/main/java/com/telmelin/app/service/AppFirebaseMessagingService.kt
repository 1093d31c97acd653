/*
 * Receives Firebase Cloud Messaging events and turns them into backend calls or system
 * notifications. A new token goes through registerTokenWithServer, which caches the last
 * successfully registered token in shared preferences. sendInstallPingSync later reads that same
 * stored token. Incoming messages whose type is an install or silent ping only trigger an install
 * ping. Every other message is mapped from data keys, with notification-field fallbacks, into
 * sendPushNotification. That method builds a tap intent for MainActivity carrying the EXTRA_
 * constants, optionally adds a share action and a downloaded image, and then posts the
 * notification.
 */
package com.telmelin.app.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.telmelin.app.MainActivity
import com.telmelin.app.R
import com.telmelin.app.data.analytics.AppAnalyticsManager
import com.telmelin.app.data.api.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

/**
 * The system creates this service and calls onNewToken and onMessageReceived. The companion
 * functions need only a Context, so they can also be called without an instance.
 */
class AppFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "AppFirebaseMessaging"
        /**
         * These are the extra keys placed on the MainActivity intent built in
         * sendPushNotification. Each is always present, and is an empty string when the message
         * lacked the value.
         */
        const val EXTRA_DETAIL_PATH = "EXTRA_DETAIL_PATH"
        const val EXTRA_SUBJECT_ID = "EXTRA_SUBJECT_ID"
        const val EXTRA_TARGET_URL = "EXTRA_TARGET_URL"

        /**
         * Registers the token with the backend on a background coroutine,
         * unless the same token was already registered successfully.
         */
        fun registerTokenWithServer(context: Context, token: String) {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences("nxly_fcm", Context.MODE_PRIVATE)
            val last = prefs.getString("fcm_token", null)
            // Skips the network call when the token equals the cached one. The cache is written
            // only after a successful response, so a failed registration is retried on the next
            // call with the same token.
            if (last == token) return

            // A new scope is created per call and not kept, so the job cannot be cancelled by the
            // caller. Exceptions are caught inside the block, so they never reach the scope.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val deviceId = AppAnalyticsManager.cachedDeviceId
                        ?: AppAnalyticsManager.getDeviceId(appContext)
                    val model = AppAnalyticsManager.getDeviceModel()
                    val os = AppAnalyticsManager.getOsVersion()

                    val payload = mapOf(
                        "token" to token,
                        "device_id" to deviceId,
                        "model" to model,
                        "os" to os
                    )

                    val resp = RetrofitClient.apiService.registerFcmToken(payload)
                    if (resp.isSuccessful) {
                        prefs.edit().putString("fcm_token", token).apply()
                        Log.d(TAG, "FCM Token registered with backend successfully")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to register FCM token with server: ${e.message}")
                }
            }
        }

        /**
         * Sends the install ping to the backend on a background coroutine.
         */
        fun sendInstallPingAsync(context: Context, source: String = "fcm_ping") {
            val appContext = context.applicationContext
            CoroutineScope(Dispatchers.IO).launch {
                sendInstallPingSync(appContext, source)
            }
        }

        /**
         * Posts the device details and stored FCM token to the backend on the calling thread.
         * All failures are ignored.
         */
        fun sendInstallPingSync(context: Context, source: String = "bg_job") {
            // Catches Throwable, including errors, so nothing propagates to the coroutine or
            // background job that called it.
            try {
                val appContext = context.applicationContext
                val fcmToken = appContext.getSharedPreferences("nxly_fcm", Context.MODE_PRIVATE)
                    .getString("fcm_token", "") ?: ""
                val deviceId = AppAnalyticsManager.cachedDeviceId
                    ?: AppAnalyticsManager.getDeviceId(appContext)
                val model = AppAnalyticsManager.getDeviceModel()
                val os = AppAnalyticsManager.getOsVersion()
                val appVersion = AppAnalyticsManager.getAppVersion()

                val payload = JSONObject().apply {
                    put("device_id", deviceId)
                    put("fcm_token", fcmToken)
                    put("device_model", model)
                    put("os_version", os)
                    put("app_version", appVersion)
                    put("source", source)
                }.toString()

                // Uses a plain HttpURLConnection rather than the Retrofit client used for token
                // registration, with 5-second connect and read timeouts.
                val connection = URL("https://api.example/api/app/install-ping").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                try {
                    connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                    // Reading the response code completes the exchange and waits for the server's
                    // reply. The value itself is discarded.
                    connection.responseCode
                } finally {
                    connection.disconnect()
                }
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Called if the device Firebase token is updated or regenerated.
     * Registered on a background coroutine scope immediately.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New Firebase Cloud Messaging Token generated")
        registerTokenWithServer(applicationContext, token)
    }

    /**
     * Handles incoming push messages.
     * `install_ping` and `silent_ping` messages trigger an install ping; all others are shown as notifications.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // A missing type becomes an empty string, which falls through to the notification path.
        val type = remoteMessage.data["type"] ?: ""
        
        // Handle silent/background ping before checking UI alerts
        if (type.equals("install_ping", ignoreCase = true) || type.equals("silent_ping", ignoreCase = true)) {
            // Returns before any notification is built, so ping messages never show anything to
            // the user.
            sendInstallPingAsync(applicationContext, "fcm_ping")
            return
        }

        // Normal Push Notifications handling
        val title = remoteMessage.data["title"] ?: remoteMessage.notification?.title ?: "NXLY Stream"
        val body = remoteMessage.data["body"] ?: remoteMessage.data["message"] ?: remoteMessage.notification?.body ?: "New entertainment is waiting for you!"
        // Stays null when none of image, cover, poster or the notification image is set, which
        // later skips the picture download.
        val imageUrl = remoteMessage.data["image"] ?: remoteMessage.data["cover"] ?: remoteMessage.data["poster"] ?: remoteMessage.notification?.imageUrl?.toString()
        // Both snake_case and camelCase keys are accepted. Missing values become empty strings
        // rather than null because putExtra receives them unconditionally.
        val detailPath = remoteMessage.data["detail_path"] ?: remoteMessage.data["detailPath"] ?: ""
        val subjectId = remoteMessage.data["subject_id"] ?: remoteMessage.data["subjectId"] ?: ""
        val targetUrl = remoteMessage.data["url"] ?: ""
        val action = remoteMessage.data["action"] ?: ""

        sendPushNotification(title, body, imageUrl, detailPath, subjectId, targetUrl, action)
    }

    private fun sendPushNotification(
        title: String,
        body: String,
        imageUrl: String?,
        detailPath: String,
        subjectId: String,
        targetUrl: String,
        action: String = ""
    ) {
        val channelId = "nxly_notifications"

        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the stack
            // and delivers the extras to it, instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_DETAIL_PATH, detailPath)
            putExtra(EXTRA_SUBJECT_ID, subjectId)
            putExtra(EXTRA_TARGET_URL, targetUrl)
            if (action.isNotBlank()) {
                putExtra("EXTRA_ACTION", action)
            }
        }

        // A time-based request code keeps each PendingIntent distinct. Extras are ignored when
        // PendingIntents are matched, so a shared code could make notifications reuse one
        // another's intent. toInt keeps only the low 32 bits of the millisecond count.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.app_logo)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)

        // Any one of these signals enables the share button. For example, a targetUrl of
        // /share-app matches through contains even when action is empty.
        if (action.equals("share", ignoreCase = true) || detailPath.equals("share", ignoreCase = true) || subjectId.equals("share", ignoreCase = true) || targetUrl.contains("share", ignoreCase = true)) {
            val shareIntent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("EXTRA_ACTION", "share")
            }
            val sharePendingIntent = PendingIntent.getActivity(
                this,
                (System.currentTimeMillis() + 1).toInt(),
                shareIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(R.drawable.app_logo, "Share App 🎁", sharePendingIntent)
        }

        // Load large picture banner thumbnail if imageUrl is present
        if (!imageUrl.isNullOrBlank()) {
            // The download runs synchronously before notify. The notification therefore appears
            // only after the image loads or its timeouts expire, and a null bitmap leaves a
            // text-only notification.
            val bitmap = downloadImageBitmap(imageUrl)
            if (bitmap != null) {
                builder.setLargeIcon(bitmap)
                    .setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .setBigContentTitle(title)
                            .setSummaryText(body)
                    )
            }
        }

        try {
            // as? yields null instead of throwing when the cast fails, and the ?. call then skips
            // posting.
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // The id stays within 0 to 99999. For example, a clock value of 123456789 ms gives
            // 56789, so ids repeat every 100 seconds.
            val notificationId = (System.currentTimeMillis() % 100000).toInt()
            notificationManager?.notify(notificationId, builder.build())
        } catch (e: Throwable) {
            // Notification failures are ignored
        }
    }

    /**
     * Returns null on any exception from URL parsing, connecting or reading. BitmapFactory also
     * yields null when the bytes are not a decodable image.
     */
    private fun downloadImageBitmap(urlStr: String): Bitmap? {
        return try {
            val url = URL(urlStr)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connectTimeout = 5000
            connection.readTimeout = 7000
            connection.connect()
            try {
                connection.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }
}
