/*
 * Checks DeviceUtils.isTvDevice against Robolectric's device configuration. The default device
 * reports false. The "television" qualifier sets the television UI mode and should make it report
 * true.
 */
package com.telmelin.app.util

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceUtilsTest {
    @Test
    fun phoneIsNotTv() {
        assertFalse(DeviceUtils.isTvDevice(ApplicationProvider.getApplicationContext()))
    }

    @Test
    @Config(qualifiers = "television")
    fun televisionUiModeIsTv() {
        assertTrue(DeviceUtils.isTvDevice(ApplicationProvider.getApplicationContext()))
    }
}
