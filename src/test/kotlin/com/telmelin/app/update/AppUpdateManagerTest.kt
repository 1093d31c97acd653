/*
 * Checks that AppUpdateManager.checkForUpdate offers nothing under StubServer's default settings.
 * Once the settings advertise versionCode 38, it should offer that version, and getResolvedUrl
 * should give its download URL. runBlocking runs the suspending calls in a plain JUnit test.
 */
package com.telmelin.app.update

import android.app.Application
import com.telmelin.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdateManagerTest {
    @After
    fun reset() = StubServer.resetSettings()

    @Test
    fun onlyANewerVersionIsOffered() = runBlocking {
        StubServer.ensureStarted()
        assertNull(AppUpdateManager.checkForUpdate())
        StubServer.setSettings("""{"version":{"versionCode":38,"versionName":"1.0.38"}}""")
        val update = AppUpdateManager.checkForUpdate()!!
        assertEquals("1.0.38", update.versionName)
        assertEquals("https://downloads.example/app.apk", AppUpdateManager.getResolvedUrl(update))
    }
}
