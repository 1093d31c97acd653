/*
 * Checks what the app's own startup leaves behind, then runs the scheduled job by hand. With no
 * application set in @Config, Robolectric builds StreamfitApp, whose startup must install a
 * CrashReporter uncaught exception handler, create the notification channel and schedule exactly
 * one InstallPingJobService job.
 */
package com.telmelin.app.service

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import com.telmelin.app.StreamfitApp
import com.telmelin.app.data.waitOnMain
import com.telmelin.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InstallPingJobServiceTest {
    @Test
    fun appStartInstallsCrashHandlerCreatesChannelAndItsScheduledJobSendsTheBackgroundPing() {
        StubServer.ensureStarted()
        // The application is created before the test body, so clearing here drops anything its
        // startup sent. Only the job's ping is expected below.
        StubServer.clearRecords()
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is StreamfitApp)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith("com.telmelin.app.util.CrashReporter"))
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(notifications.getNotificationChannel(StreamfitApp.CHANNEL_ID))
        val scheduler = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        assertEquals(InstallPingJobService::class.java.name, scheduler.allPendingJobs.single().service.className)

        // the system's part: start the job's service once a network is there
        assertTrue(Robolectric.buildService(InstallPingJobService::class.java).create().get().onStartJob(null))
        waitOnMain("bg_job ping") { StubServer.records("install_ping").isNotEmpty() }
        // Running the job must send exactly one install_ping, marked bg_job and carrying the
        // version name and code.
        val ping = StubServer.records("install_ping").single()
        assertEquals("bg_job", ping["source"])
        assertEquals("1.0.37 (37)", ping["app_version"])
    }
}
