/*
 * Test support: gives ReferralManager a device the stand-in has not seen (a new ANDROID_ID, the
 * cached id cleared, state reloaded from the cleared preferences and synced), since the manager
 * is one object for every test in the run. otherDeviceCode registers another device and returns
 * its referral code.
 */
package com.telmelin.app.ui.account

import android.content.Context
import android.provider.Settings
import com.telmelin.app.data.api.RetrofitClient
import com.telmelin.app.data.waitOnMain
import com.telmelin.app.util.ReferralManager
import com.telmelin.stubs.StubServer
import kotlinx.coroutines.runBlocking
import java.util.UUID

fun freshReferralDevice(context: Context) {
    StubServer.ensureStarted()
    ReferralManager::class.java.getDeclaredField("cachedDeviceId").apply { isAccessible = true }.set(null, "")
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().take(16))
    ReferralManager.init(context)
    waitOnMain("referral sync") { ReferralManager.myReferralCode.isNotBlank() }
}

fun otherDeviceCode(): String = runBlocking {
    RetrofitClient.apiService.syncReferral(mapOf("device_id" to "DEV_" + UUID.randomUUID(), "device_model" to "x"))
}.body()!!["referral_code"].toString()
