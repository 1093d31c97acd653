/*
 * Shows AccountScreen for a device new to StubServer and checks the free state with the device's
 * own referral code. It then claims another device's code and waits for the screen to switch to
 * VIP with three days left and the code prompt gone.
 */
package com.telmelin.app.ui.account

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.data.waitOnMain
import com.telmelin.app.ui.home.RegisterComponentActivity
import com.telmelin.app.util.ReferralManager
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountScreenTest {
    private val compose = createComposeRule()
    /**
     * RegisterComponentActivity is the outer rule, so it is in place before the compose rule
     * starts its activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun showsVipWithDaysLeftAfterAClaim() {
        freshReferralDevice(context)
        var shared = false
        compose.setContent { AccountScreen(onShareApp = { shared = true }, onOpenWatchHistory = {}, onOpenMyList = {}) }
        compose.onNodeWithText(ReferralManager.myReferralCode).assertExists()
        compose.onNodeWithText("Free").assertExists()

        var claimed = false
        // The callback's first argument is the success flag. The screen must pick up the change
        // without setContent being called again.
        ReferralManager.claimReferral(context, otherDeviceCode()) { ok, _ -> claimed = ok }
        waitOnMain("claim") { claimed }
        compose.onNodeWithText("👑 VIP Premium").assertExists()
        compose.onNodeWithText("3 days left").assertExists()
        compose.onNodeWithText("Have a friend's code?").assertDoesNotExist()

        compose.onNodeWithText("Share App").performClick()
        assertTrue(shared)
    }
}
