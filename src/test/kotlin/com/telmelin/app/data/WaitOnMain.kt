/*
 * Test support: runs the main looper until a condition holds, for managers that fetch on IO and
 * apply their results on the main thread.
 */
package com.telmelin.app.data

import android.os.Looper
import org.robolectric.Shadows.shadowOf

fun waitOnMain(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}
