/*
 * Logs any uncaught exception with its thread, then hands it to the handler that was installed
 * before, so the system's own crash handling still runs.
 */
package com.telmelin.app.util

import android.app.Application
import android.util.Log

object CrashReporter {

    private const val TAG = "TelmeLinCrash"

    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { Log.e(TAG, "Uncaught exception in ${thread.name} (${app.packageName})", error) }
            previous?.uncaughtException(thread, error)
        }
    }
}
