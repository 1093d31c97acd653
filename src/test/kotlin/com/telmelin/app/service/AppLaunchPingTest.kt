/*
 * Launches MainActivity with StubServer running and its records cleared. It then waits up to 30 s
 * for an install_ping whose source is app_launch, with no FCM token set up first.
 */
package com.telmelin.app.service

import com.telmelin.app.MainActivity
import com.telmelin.app.data.waitOnMain
import com.telmelin.stubs.AndroidHost
import com.telmelin.stubs.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLaunchPingTest {
    @Test
    fun appStartSendsTheLaunchPingWithoutAToken() {
        StubServer.ensureStarted()
        StubServer.clearRecords()
        AndroidHost.installProviders()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitOnMain("app_launch ping", 30_000) { StubServer.records("install_ping").any { it["source"] == "app_launch" } }
    }
}
