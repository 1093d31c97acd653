/*
 * Runs ReferralManager against StubServer. Syncing gives the device its own six-character code and
 * no premium. claimReferral is then checked with a code that is too short, the device's own code
 * in lower case, and a code from a second device registered directly through the API. A repeat of
 * that accepted claim is checked last.
 */
package com.telmelin.app.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.data.api.RetrofitClient
import com.telmelin.app.data.waitOnMain
import com.telmelin.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReferralManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The callback's (ok, message) pair is captured and waited for on the main thread, so each
     * claim reads as a plain synchronous call.
     */
    private fun claim(code: String): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        ReferralManager.claimReferral(context, code) { ok, msg -> result = ok to msg }
        waitOnMain("claim reply") { result != null }
        return result!!
    }

    @Test
    fun syncGivesOwnCodeAndClaimFollowsTheRules() {
        StubServer.ensureStarted()
        var synced: Boolean? = null
        ReferralManager.syncWithServer(context) { synced = it }
        waitOnMain("sync") { synced != null }
        assertTrue(synced!!)
        val own = ReferralManager.myReferralCode
        assertEquals(6, own.length)
        assertFalse(ReferralManager.isUserPremium())

        assertEquals(false to "Referral code must be 6 characters.", claim("AB1"))
        // The device's own code in lower case is still refused.
        assertEquals(false to "You cannot use your own referral code.", claim(own.lowercase()))

        val other = runBlocking {
            // A random device id registers a second device directly through RetrofitClient. Its
            // referral_code is a valid code that belongs to another device.
            RetrofitClient.apiService.syncReferral(mapOf("device_id" to "DEV_" + UUID.randomUUID(), "device_model" to "x"))
        }.body()!!["referral_code"].toString()
        assertTrue(claim(other).first)
        // A successful claim makes this device premium and sets hasClaimed, which is why the
        // repeated claim below is refused.
        assertTrue(ReferralManager.isUserPremium())
        assertTrue(ReferralManager.hasClaimed)
        assertEquals(false to "This device has already claimed a referral.", claim(other))
    }
}
