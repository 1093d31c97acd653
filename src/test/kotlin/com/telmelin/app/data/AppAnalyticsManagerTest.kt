/*
 * Starts the analytics heartbeat on an IO scope and checks the first beat that the stub server
 * records. The beat must carry this device's id, the version string and a zero watching flag. The
 * main looper is polled until a heartbeat record exists, and the scope is then cancelled so no
 * further beats arrive.
 */
package com.telmelin.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.data.analytics.AppAnalyticsManager
import com.telmelin.stubs.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppAnalyticsManagerTest {
    @Test
    fun heartbeatReportsThisDevice() {
        StubServer.ensureStarted()
        // Cleared so first() reads this test's beat and not one left over from earlier.
        StubServer.clearRecords()
        val context = ApplicationProvider.getApplicationContext<Application>()
        val scope = CoroutineScope(Dispatchers.IO)
        AppAnalyticsManager.startHeartbeat(context, scope)
        waitOnMain("heartbeat") { StubServer.records("heartbeat").isNotEmpty() }
        scope.cancel()

        val deviceId = AppAnalyticsManager.getDeviceId(context)
        val beat = StubServer.records("heartbeat").first()
        assertEquals(deviceId, beat["device_id"])
        assertEquals("1.0.37 (37)", beat["app_version"])
        assertEquals("0", beat["is_watching"])
        // The HTTP request to the heartbeat path carries the same device id.
        assertEquals(deviceId, StubServer.records("request").first { it["path"] == "/api/app/heartbeat" }["device_id"])
    }
}
