/*
 * Battery-optimization exemption for background downloads: whether the app already has it,
 * whether the one-time prompt was shown (a flag in SharedPreferences), and opening the system
 * request for it.
 */
package com.telmelin.app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

object BackgroundDownloadHelper {

    private const val PREF_NAME = "telmelin_background_download_prefs"
    private const val KEY_PROMPTED = "prompted_initial_permission"

    fun isBatteryOptimizationIgnored(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun hasPromptedInitialPermission(context: Context): Boolean =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PROMPTED, false)

    fun setPromptedInitialPermission(context: Context, prompted: Boolean) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_PROMPTED, prompted).apply()
    }

    // Opens the system request for this package, or the general settings list when that request
    // cannot be shown.
    fun requestIgnoreBatteryOptimization(context: Context) {
        val newTask = if (context is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
                    .addFlags(newTask)
            )
        } catch (e: Exception) {
            try {
                context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(newTask))
            } catch (_: Exception) {}
        }
    }
}
