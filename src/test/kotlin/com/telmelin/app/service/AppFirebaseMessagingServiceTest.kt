/*
 * Drives AppFirebaseMessagingService directly, calling onNewToken for registration and
 * onMessageReceived (through deliver) for data messages. It then checks StubServer's records and
 * the notifications posted to the system NotificationManager. Records are cleared before each
 * test, so every assertion sees only that test's requests.
 */
package com.telmelin.app.service

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.telmelin.app.MainActivity
import com.telmelin.app.data.waitOnMain
import com.telmelin.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppFirebaseMessagingServiceTest {
    /**
     * Builds one service instance per test; notifications reads what the service posted to the
     * system NotificationManager.
     */
    private val service = Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get()
    private val notifications = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun start() {
        StubServer.ensureStarted()
        StubServer.clearRecords()
    }

    /** Hands a data message to the service as Firebase does for a message received in the foreground. */
    private fun deliver(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("000000000000@fcm.googleapis.com").setData(mapOf(*data)).build())

    @Test
    fun newTokenIsRegisteredOnce() {
        service.onNewToken("token-1")
        waitOnMain("registration") { StubServer.records("fcm_register").isNotEmpty() }
        // Also waits for the token to be stored, so the repeated call below comes after
        // registration has finished.
        waitOnMain("stored token") {
            RuntimeEnvironment.getApplication().getSharedPreferences("nxly_fcm", 0).getString("fcm_token", null) == "token-1"
        }
        service.onNewToken("token-1")
        // The pause gives a duplicate registration time to arrive. Exactly one record, with
        // token-1 and a non-blank device_id, must remain.
        Thread.sleep(300)
        val sent = StubServer.records("fcm_register")
        assertEquals(listOf("token-1"), sent.map { it["token"] })
        assertTrue(sent[0]["device_id"].toString().isNotBlank())
    }

    @Test
    fun dataMessagePostsANotificationThatOpensTheTitle() {
        // A data-only message with title, body and a title to open, but no action key.
        deliver("title" to "New tonight", "body" to "Midnight Harbor is here", "detail_path" to "midnight-harbor", "subject_id" to "1001")
        val posted = notifications.allNotifications.single()
        assertEquals("nxly_notifications", posted.channelId)
        // The tap intent opens MainActivity and carries the detail path and subject id as extras.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("midnight-harbor", tap.getStringExtra(AppFirebaseMessagingService.EXTRA_DETAIL_PATH))
        assertEquals("1001", tap.getStringExtra(AppFirebaseMessagingService.EXTRA_SUBJECT_ID))
        // actions can be null when there are no buttons, hence the fallback to 0.
        assertEquals(0, posted.actions?.size ?: 0)
    }

    @Test
    fun shareMessageOffersTheShareDialog() {
        // action=share adds one button, and both that button and the tap intent carry EXTRA_ACTION
        // "share".
        deliver("title" to "Invite friends", "action" to "share")
        val posted = notifications.allNotifications.single()
        val share = shadowOf(posted.actions.single().actionIntent).savedIntent
        assertEquals("share", share.getStringExtra("EXTRA_ACTION"))
        assertEquals("share", shadowOf(posted.contentIntent).savedIntent.getStringExtra("EXTRA_ACTION"))
    }

    @Test
    fun silentPingSendsAPingAndPostsNothing() {
        // type=silent_ping must send an install_ping with source fcm_ping and must post no
        // notification.
        deliver("type" to "silent_ping")
        waitOnMain("fcm_ping") { StubServer.records("install_ping").any { it["source"] == "fcm_ping" } }
        assertEquals(0, notifications.allNotifications.size)
    }
}
