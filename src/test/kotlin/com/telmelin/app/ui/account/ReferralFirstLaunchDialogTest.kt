/*
 * Shows ReferralFirstLaunchDialog for a fresh referral device before each test and answers it in
 * three ways: another device's code, the device's own code and the no-code button. dismissed
 * records the onDismiss call, and ReferralManager tells whether VIP was granted or the prompt was
 * recorded.
 */
package com.telmelin.app.ui.account

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.data.waitOnMain
import com.telmelin.app.ui.home.RegisterComponentActivity
import com.telmelin.app.ui.components.ReferralFirstLaunchDialog
import com.telmelin.app.util.ReferralManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReferralFirstLaunchDialogTest {
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private var dismissed = false

    @Before
    fun showPrompt() {
        freshReferralDevice(context)
        compose.setContent { ReferralFirstLaunchDialog(onDismiss = { dismissed = true }) }
    }

    /**
     * Types into the dialog's single text field, then presses Claim.
     */
    private fun claim(code: String) {
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("Claim").performClick()
    }

    @Test
    fun anotherDevicesCodeGrantsVip() {
        claim(otherDeviceCode())
        // The claim runs asynchronously; waiting for dismissal gives it time to finish before VIP
        // and the toast are checked.
        waitOnMain("claim") { dismissed }
        assertTrue(ReferralManager.isUserPremium())
        assertEquals("3 Days VIP Premium activated!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ownCodeShowsTheServersError() {
        claim(ReferralManager.myReferralCode)
        // The server's rejection text must appear in the dialog, which stays open while nothing is
        // granted.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("You cannot use your own referral code.").fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(!dismissed && !ReferralManager.isUserPremium())
    }

    @Test
    fun noCodeRecordsThePrompt() {
        compose.onNodeWithText("I Don't Have Any Referral").performClick()
        assertTrue(dismissed)
        // init reloads state from preferences, so the flag must have been saved, not just set in
        // memory.
        ReferralManager.init(context)
        assertTrue(ReferralManager.hasPromptedFirstLaunch)
    }
}
