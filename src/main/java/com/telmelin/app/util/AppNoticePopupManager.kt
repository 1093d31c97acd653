/*
 * Holds a remotely configured notice popup. init first loads the last saved settings from
 * SharedPreferences into volatile fields, then fetches the server settings on IO, and
 * startRealtimeSync repeats that fetch every two minutes. Each successful fetch overwrites every
 * field, bumps a Compose-observable version counter when the compared content changed, and saves
 * the result back to preferences so the next launch starts from it. UI code reads the fields and
 * popupVersion, and opens button links through openExternalUrl. init should run first, because the
 * polling loop waits a full interval before its first fetch.
 */
package com.telmelin.app.util

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableIntStateOf
import com.telmelin.app.data.api.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object AppNoticePopupManager {
    private const val PREFS_NAME = "telmelin_app_popup_prefs"
    private const val KEY_ENABLED = "popup_enabled"
    private const val KEY_TITLE = "popup_title"
    private const val KEY_MESSAGE = "popup_message"
    private const val KEY_IMAGE_URL = "popup_image_url"

    private const val KEY_SHOW_CANCEL = "popup_show_cancel"
    private const val KEY_CANCEL_TEXT = "popup_cancel_text"

    private const val KEY_BTN1_TEXT = "popup_btn1_text"
    private const val KEY_BTN1_URL = "popup_btn1_url"
    private const val KEY_BTN2_ENABLED = "popup_btn2_enabled"
    private const val KEY_BTN2_TEXT = "popup_btn2_text"
    private const val KEY_BTN2_URL = "popup_btn2_url"

    // State
    @Volatile var isEnabled: Boolean = false
        private set

    /**
     * Backs popupVersion with Compose snapshot state, so composables that read popupVersion
     * recompose whenever a fetch changes the popup content.
     */
    private val popupVersionState = mutableIntStateOf(0)
    /**
     * Handle of the polling loop; startRealtimeSync checks it so repeated calls never start a
     * second loop while one is active.
     */
    private var syncJob: Job? = null
    
    fun startRealtimeSync(context: Context) {
        if (syncJob?.isActive == true) return
        val appContext = context.applicationContext
        syncJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                // The loop sleeps before fetching, so the first poll comes two minutes after
                // start; the immediate fetch is the one init triggers.
                delay(120_000) // Poll every 2 minutes
                try {
                    fetchRemoteConfig(appContext)
                } catch (e: Exception) {}
            }
        }
    }

    
    /**
     * Grows by one per changed fetch; only the change matters to observers, not the number itself.
     */
    var popupVersion: Int
        get() = popupVersionState.intValue
        private set(value) { popupVersionState.intValue = value }

    /**
     * Not read or written anywhere in this object; the setter is public, so callers decide when it
     * flips.
     */
    @Volatile
    var hasShownInCurrentSession = false

    @Volatile var title: String = "Important Notice"
        private set
    @Volatile var message: String = ""
        private set
    @Volatile var imageUrl: String = ""
        private set

    @Volatile var showCancel: Boolean = true
        private set
    @Volatile var cancelText: String = "Close"
        private set

    @Volatile var btn1Text: String = "Join Telegram"
        private set
    @Volatile var btn1Url: String = ""
        private set
    @Volatile var btn2Enabled: Boolean = false
        private set
    @Volatile var btn2Text: String = ""
        private set
    @Volatile var btn2Url: String = ""
        private set

    /**
     * Cached values are applied first so the popup can show the last known settings without
     * waiting for the network; if reading preferences throws, the defaults declared above stay.
     * The remote fetch starts afterwards either way.
     */
    fun init(context: Context) {
        try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            isEnabled = prefs.getBoolean(KEY_ENABLED, false)
            title = prefs.getString(KEY_TITLE, "Important Notice") ?: "Important Notice"
            message = prefs.getString(KEY_MESSAGE, "") ?: ""
            imageUrl = prefs.getString(KEY_IMAGE_URL, "") ?: ""

            showCancel = prefs.getBoolean(KEY_SHOW_CANCEL, true)
            cancelText = prefs.getString(KEY_CANCEL_TEXT, "Close") ?: "Close"

            btn1Text = prefs.getString(KEY_BTN1_TEXT, "Join Telegram") ?: "Join Telegram"
            btn1Url = prefs.getString(KEY_BTN1_URL, "") ?: ""
            btn2Enabled = prefs.getBoolean(KEY_BTN2_ENABLED, false)
            btn2Text = prefs.getString(KEY_BTN2_TEXT, "") ?: ""
            btn2Url = prefs.getString(KEY_BTN2_URL, "") ?: ""

        } catch (e: Exception) {
        }
        fetchRemoteConfig(context)
    }

    /**
     * Fire-and-forget: it launches on IO and returns at once. A non-2xx response, a null body or
     * any thrown exception leaves the current fields untouched. With a null context the fields and
     * version still update, but nothing is persisted.
     */
    fun fetchRemoteConfig(context: Context? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getAppPopupConfig()
                if (response.isSuccessful) {
                    val data = response.body() ?: return@launch
                    
                    // Snapshot taken before any field is overwritten, so it can be compared with
                    // the same fields after parsing.
                    val oldState = "$isEnabled|$title|$message|$imageUrl|$showCancel|$cancelText|$btn1Text|$btn1Url|$btn2Enabled|$btn2Text|$btn2Url"

                    
                    // Accepts several encodings of a flag: true, 1, 1.0, "TRUE" and "1" give true,
                    // while "yes", 0 or a missing key give false.
                    isEnabled = when (val enabledVal = data["enabled"]) {
                        is Boolean -> enabledVal
                        is Number -> enabledVal.toInt() == 1
                        is String -> enabledVal.equals("true", ignoreCase = true) || enabledVal == "1"
                        else -> false
                    }
                    
                    // Only a missing or null key falls back to the default title; a blank string
                    // stays blank after trimming, unlike cancelText and btn1Text below.
                    title = data["title"]?.toString()?.trim() ?: "Important Notice"
                    message = data["message"]?.toString()?.trim() ?: ""
                    imageUrl = data["image_url"]?.toString()?.trim() ?: ""
                    
                    showCancel = when (val showVal = data["show_cancel"]) {
                        is Boolean -> showVal
                        is Number -> showVal.toInt() == 1
                        is String -> showVal.equals("true", ignoreCase = true) || showVal == "1"
                        else -> true
                    }
                    // Blank values fall back too: "  " trims to "" and then becomes "Close".
                    cancelText = data["cancel_text"]?.toString()?.trim()?.takeIf { it.isNotBlank() } ?: "Close"
                    
                    btn1Text = data["btn1_text"]?.toString()?.trim()?.takeIf { it.isNotBlank() } ?: "Join Telegram"
                    btn1Url = data["btn1_url"]?.toString()?.trim() ?: ""
                    
                    btn2Enabled = when (val btn2EnVal = data["btn2_enabled"]) {
                        is Boolean -> btn2EnVal
                        is Number -> btn2EnVal.toInt() == 1
                        is String -> btn2EnVal.equals("true", ignoreCase = true) || btn2EnVal == "1"
                        else -> false
                    }
                    
                    btn2Text = data["btn2_text"]?.toString()?.trim() ?: ""
                    btn2Url = data["btn2_url"]?.toString()?.trim() ?: ""

                    val newState = "$isEnabled|$title|$message|$imageUrl|$showCancel|$cancelText|$btn1Text|$btn1Url|$btn2Enabled|$btn2Text|$btn2Url"
                    if (newState != oldState) {
                        // The increment is posted to the main thread because popupVersion writes
                        // Compose state that the UI observes.
                        CoroutineScope(Dispatchers.Main).launch {
                            popupVersion++
                        }
                    }

                    // Persist configurations to SharedPreferences
                    context?.applicationContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit()
                        ?.putBoolean(KEY_ENABLED, isEnabled)
                        ?.putString(KEY_TITLE, title)
                        ?.putString(KEY_MESSAGE, message)
                        ?.putString(KEY_IMAGE_URL, imageUrl)
                        ?.putBoolean(KEY_SHOW_CANCEL, showCancel)
                        ?.putString(KEY_CANCEL_TEXT, cancelText)
                        ?.putString(KEY_BTN1_TEXT, btn1Text)
                        ?.putString(KEY_BTN1_URL, btn1Url)
                        ?.putBoolean(KEY_BTN2_ENABLED, btn2Enabled)
                        ?.putString(KEY_BTN2_TEXT, btn2Text)
                        ?.putString(KEY_BTN2_URL, btn2Url)
                        ?.apply()
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Returns true only once startActivity has succeeded; blank input or any exception, such as no
     * app handling the URI, gives false.
     */
    fun openExternalUrl(context: Context, rawUrl: String): Boolean {
        return try {
            val normalized = rawUrl.trim()
            if (normalized.isBlank()) return false
            val finalUrl = if (
                normalized.startsWith("http://") ||
                normalized.startsWith("https://") ||
                normalized.startsWith("tg://") ||
                normalized.startsWith("intent://")
            ) {
                normalized
            } else {
                "https://$normalized"
            }
            val intent = linkIntent(finalUrl).apply {
                // NEW_TASK lets the launch succeed from a non-Activity context such as the
                // application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
