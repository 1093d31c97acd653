/*
 * Checks the remote config fetches of SponsorAdManager and AppNoticePopupManager against
 * StubServer. The sponsor test first loads the defaults, with ads off. It then applies a config
 * with enabled given as the string "1", a new sponsor URL and a new duration. Finally it makes
 * StubServer fail the config path and expects the previous values to survive. The popup test waits
 * for popupVersion to change and then reads the applied fields.
 */
package com.telmelin.app.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.data.waitOnMain
import com.telmelin.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** SponsorAdManager's and AppNoticePopupManager's config fetch from api/ad/config and api/app/popup. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteConfigTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun reset() = StubServer.resetSettings()

    /**
     * This counts the requests StubServer recorded for a path. A failed fetch changes no version,
     * so the request count is the only sign that it happened.
     */
    private fun fetches(path: String) = StubServer.records("request").count { it["path"] == path }

    @Test
    fun sponsorConfigIsAppliedAndKeptOnServerError() {
        StubServer.ensureStarted()
        fetchAdConfig(context)
        assertFalse(SponsorAdManager.isEnabled)

        // Setting enabled as the string "1" is expected to switch ads on.
        StubServer.setSettings("""{"ad":{"enabled":"1","sponsor_url":"https://uplcm.com/4/new","duration_clicked":12}}""")
        SponsorAdManager.fetchRemoteConfig(context)
        waitOnMain("ad config on") { SponsorAdManager.isEnabled }
        assertEquals("https://uplcm.com/4/new", SponsorAdManager.sponsorUrl)
        assertEquals(12, SponsorAdManager.durationClickedSeconds)

        // "fail" makes StubServer answer this path with an error. Its enabled: false would switch
        // ads off if it were applied, so the final check shows it was not.
        StubServer.setSettings("""{"fail":["backend.example/api/ad/config"],"ad":{"enabled":false}}""")
        val before = fetches("/api/ad/config")
        SponsorAdManager.fetchRemoteConfig(context)
        waitOnMain("failed fetch") { fetches("/api/ad/config") > before }
        // A recorded request does not mean the reply has been handled. The pause gives the app
        // time to process the failure before the check.
        Thread.sleep(300)
        assertTrue(SponsorAdManager.isEnabled)
    }

    @Test
    fun noticePopupConfigIsApplied() {
        StubServer.ensureStarted()
        StubServer.setSettings("""{"popup":{"enabled":true,"title":"Maintenance tonight","show_cancel":false}}""")
        val version = AppNoticePopupManager.popupVersion
        AppNoticePopupManager.fetchRemoteConfig(context)
        waitOnMain("popup config") { AppNoticePopupManager.popupVersion != version }
        assertTrue(AppNoticePopupManager.isEnabled)
        assertEquals("Maintenance tonight", AppNoticePopupManager.title)
        assertFalse(AppNoticePopupManager.showCancel)
    }
}
