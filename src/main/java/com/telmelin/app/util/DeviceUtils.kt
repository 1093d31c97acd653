/*
 * Device facts the app branches on (TV or phone), and the last live TV channel and server the
 * player played, kept as Gson JSON in SharedPreferences for the "resume live TV" starter.
 */
package com.telmelin.app.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import com.google.gson.Gson
import com.telmelin.app.data.model.LiveTvChannel

object DeviceUtils {

    private const val PREF_NAME = "telmelin_device_prefs"
    private const val KEY_LAST_CHANNEL = "last_live_channel"
    private const val KEY_LAST_SERVER = "last_live_server_index"

    /** A TV by the system's UI mode, or by the leanback feature. */
    fun isTvDevice(context: Context): Boolean {
        val uiModeType = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
        val pm = context.packageManager
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    }

    fun saveLastPlayedLiveChannel(context: Context, channel: LiveTvChannel, serverIndex: Int) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_LAST_CHANNEL, Gson().toJson(channel))
            .putInt(KEY_LAST_SERVER, serverIndex)
            .apply()
    }

    /** The saved channel (null when none) and its server index (0 when none). */
    fun getLastPlayedLiveChannel(context: Context): Pair<LiveTvChannel?, Int> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val channel = prefs.getString(KEY_LAST_CHANNEL, null)?.let {
            runCatching { Gson().fromJson(it, LiveTvChannel::class.java) }.getOrNull()
        }
        return channel to prefs.getInt(KEY_LAST_SERVER, 0)
    }
}
