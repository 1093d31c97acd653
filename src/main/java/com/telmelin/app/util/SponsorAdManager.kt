/*
 * Holds sponsor-ad settings in one process-wide object. Fields start with defaults, then init
 * overwrites them from SharedPreferences and starts a network fetch. That fetch parses the
 * ad-config response, updates the fields and the placement map, and writes everything back to the
 * same preferences. Callers gate features with isPlacementEnabled and isPlaybackIntervalUnlocked,
 * which combine the master switch, premium status from ReferralManager, per-placement settings and
 * the time of the last recordAdUnlock. Player WebView settings live in Compose state so reading UI
 * recomposes, configVersion increments after every successful fetch, and startRealtimeSync repeats
 * the fetch every two minutes.
 */
package com.telmelin.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.telmelin.app.data.analytics.AppAnalyticsManager
import com.telmelin.app.data.api.RetrofitClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 💎 NXLY STREAM SPONSOR AD MANAGER
 * Manages sponsor links, per-placement settings and player WebView configuration,
 * loaded from the remote ad config and cached in SharedPreferences.
 * Features period-based session unlock, granular placements, and periodic background sync.
 */
object SponsorAdManager {

    // ----------------------------------------------------
    // GRANULAR PLACEMENT KEYS
    // ----------------------------------------------------
    const val PLACEMENT_DOWNLOAD_TURBO = "download_turbo"
    /**
     * These strings are the seeded map keys, but the remote "placements" object may add entries
     * under any other key, which then behave the same way.
     */
    const val PLACEMENT_PLAYER_START = "player_start"
    const val PLACEMENT_PLAYER_INTERVAL = "player_interval"
    const val PLACEMENT_DOWNLOAD_SINGLE = "download_single"
    const val PLACEMENT_LIVETV = "livetv"
    const val PLACEMENT_APP_LAUNCH = "app_launch"

    /**
     * An empty or non-http(s) url makes getPlacementUrl fall back to sponsorUrl, and
     * intervalMinutes is honoured only inside 1..180 (see getPlaybackIntervalMinutes).
     */
    data class PlacementConfig(
        val enabled: Boolean = true,
        val url: String = "",
        val intervalMinutes: Int = 25
    )

    /**
     * Seeded with every known placement enabled, so isPlacementEnabled is true for them before any
     * cache or fetch, while unknown keys give false. A ConcurrentHashMap is used because fetches
     * write from the IO dispatcher while callers read elsewhere. Entries are replaced per key and
     * never removed.
     */
    private val placementsMap = ConcurrentHashMap<String, PlacementConfig>().apply {
        put(PLACEMENT_DOWNLOAD_TURBO, PlacementConfig(enabled = true))
        put(PLACEMENT_PLAYER_START, PlacementConfig(enabled = true))
        put(PLACEMENT_PLAYER_INTERVAL, PlacementConfig(enabled = true, intervalMinutes = 25))
        put(PLACEMENT_DOWNLOAD_SINGLE, PlacementConfig(enabled = true))
        put(PLACEMENT_LIVETV, PlacementConfig(enabled = true))
        put(PLACEMENT_APP_LAUNCH, PlacementConfig(enabled = true))
    }

    /**
     * Bumped on the main dispatcher after each successful response, with or without a
     * player_webview block, so a composable reading configVersion recomposes after every sync.
     */
    private val _configVersion = mutableIntStateOf(0)
    val configVersion: Int get() = _configVersion.intValue

    // ----------------------------------------------------
    // PLAYER WEBVIEW STATES (COMPOSE-OBSERVABLE)
    // ----------------------------------------------------
    private val _playerWebViewEnabled = mutableStateOf(true)
    /**
     * Each getter reads the state's value, so a composable calling it subscribes to later changes
     * made by fetchRemoteConfig.
     */
    val playerWebViewEnabled: Boolean get() = _playerWebViewEnabled.value

    private val _playerWebViewHideForVip = mutableStateOf(false)
    val playerWebViewHideForVip: Boolean get() = _playerWebViewHideForVip.value

    /**
     * Kept within 5..300 by both init and fetchRemoteConfig; missing values give 20.
     */
    private val _playerWebViewRefreshSeconds = mutableIntStateOf(20)
    val playerWebViewRefreshSeconds: Int get() = _playerWebViewRefreshSeconds.intValue

    /**
     * Holds only http(s) URLs, deduplicated when fetched; an empty list makes
     * shouldShowPlayerWebView return false.
     */
    private val _playerWebViewUrls = mutableStateOf(listOf<String>())
    val playerWebViewUrls: List<String> get() = _playerWebViewUrls.value

    /**
     * Global fallback for placements whose own interval lies outside 1..180; always stored within
     * 1..180.
     */
    @Volatile var playbackIntervalMinutes: Int = 25
        private set

    /**
     * Set only by recordAdUnlock and cleared when the remote sponsor URL changes or ads are
     * re-enabled. It is not persisted, so every process starts locked.
     */
    @Volatile var isSessionUnlocked: Boolean = false
    @Volatile var hasShownLaunchAdInSession: Boolean = false
    /**
     * Wall-clock time from System.currentTimeMillis, so changing the device clock shifts the
     * unlock window.
     */
    @Volatile var lastAdUnlockTimeMs: Long = 0L

    private const val PREFS_NAME = "telmelin_sponsor_ad_prefs"
    private const val KEY_ADMIN_SPONSOR_URL = "admin_sponsor_url"
    private const val KEY_IS_ENABLED = "admin_ad_enabled"
    /**
     * Read by init only as the fallback for KEY_DURATION_CLICKED, and written with the same value
     * on every fetch.
     */
    private const val KEY_AD_DURATION = "admin_ad_duration"
    private const val KEY_DURATION_CLICKED = "admin_duration_clicked"
    private const val KEY_DURATION_NO_CLICK = "admin_duration_no_click"
    private const val KEY_PLAYBACK_INTERVAL_MINUTES = "admin_playback_interval_minutes"
    /**
     * Stores a JSON object of placement key to {enabled, url, interval_minutes}, the shape init
     * parses back.
     */
    private const val KEY_PLACEMENTS_JSON = "admin_placements_json"

    private const val KEY_DIALOG_TITLE = "admin_dialog_title"
    private const val KEY_DIALOG_MESSAGE = "admin_dialog_message"
    private const val KEY_BUTTON_TEXT = "admin_button_text"
    private const val KEY_CANCEL_TEXT = "admin_cancel_text"

    private const val KEY_PLAYER_WEBVIEW_ENABLED = "admin_player_webview_enabled"
    private const val KEY_PLAYER_WEBVIEW_HIDE_VIP = "admin_player_webview_hide_vip"
    private const val KEY_PLAYER_WEBVIEW_REFRESH = "admin_player_webview_refresh"
    private const val KEY_PLAYER_WEBVIEW_URLS = "admin_player_webview_urls"

    /**
     * Used whenever sponsorUrl or a placement URL gives nothing usable.
     */
    private const val FALLBACK_URL = "https://uplcm.com/4/YOUR_ZONE_ID"

    /**
     * Replaced only by a non-blank cached value or a remote value starting with "http".
     */
    @Volatile var sponsorUrl: String = FALLBACK_URL
        private set

    @Volatile var isEnabled: Boolean = true
        private set

    /**
     * Always set together with durationClickedSeconds, so the two stay equal.
     */
    @Volatile var adDurationSeconds: Int = 10
        private set

    /**
     * Remote values are accepted only in 3..300; cached values are taken as stored.
     */
    @Volatile var durationClickedSeconds: Int = 10
        private set

    /**
     * Remote values are accepted only in 5..300; cached values are taken as stored.
     */
    @Volatile var durationNoClickSeconds: Int = 30
        private set

    @Volatile var dialogTitle: String = "VIP Sponsor Center"
        private set

    @Volatile var dialogMessage: String = "Support NXLY Stream! Wait 10 seconds or click any ad to continue."
        private set

    /**
     * When no custom text exists, this is rebuilt from durationClickedSeconds, so the "(10s)" here
     * only lasts until init or a fetch runs.
     */
    @Volatile var buttonText: String = "🚀 Continue to Sponsor (10s)"
        private set

    @Volatile var cancelText: String = "✕ Watch Directly"
        private set

    /**
     * Needs the WebView switch on, at least one URL, and, when hide-for-VIP is set, a non-premium
     * user. It does not consult the master isEnabled switch.
     */
    fun shouldShowPlayerWebView(): Boolean {
        if (!playerWebViewEnabled) return false
        if (playerWebViewUrls.isEmpty()) return false
        if (playerWebViewHideForVip && ReferralManager.isUserPremium()) return false
        return true
    }

    /**
     * Kept as an alias so both names give the same answer.
     */
    fun isAdUnlocked(): Boolean = isPlaybackIntervalUnlocked()

    /**
     * Returns true, meaning no ad is needed, when ads are off, the user is premium or the interval
     * placement is disabled. Otherwise it needs a recordAdUnlock in this process and less elapsed
     * time than the interval. With 25 minutes the window is 1,500,000 ms: at unlock + 1,499,999 ms
     * it is true, and at unlock + 1,500,000 ms it is false.
     */
    fun isPlaybackIntervalUnlocked(): Boolean {
        if (!isEnabled || ReferralManager.isUserPremium()) return true
        if (!isPlacementEnabled(PLACEMENT_PLAYER_INTERVAL)) return true
        if (!isSessionUnlocked) return false
        // The 1000L factor makes the product a Long; the Int part is at most 180 * 60 = 10,800.
        val intervalMs = getPlaybackIntervalMinutes(PLACEMENT_PLAYER_INTERVAL) * 60 * 1000L
        return System.currentTimeMillis() - lastAdUnlockTimeMs < intervalMs
    }

    /**
     * Returns false for premium users or when the master switch is off, so call sites skip the ad.
     * Unknown keys also give false.
     */
    fun isPlacementEnabled(placement: String): Boolean {
        if (!isEnabled || ReferralManager.isUserPremium()) return false
        return placementsMap[placement]?.enabled ?: false
    }

    fun getPlacementUrl(placement: String): String {
        val pUrl = placementsMap[placement]?.url?.trim()
        if (!pUrl.isNullOrBlank() && (pUrl.startsWith("http://") || pUrl.startsWith("https://"))) return pUrl
        return sponsorUrl.ifBlank { FALLBACK_URL }
    }

    /**
     * Example: a placement interval of 0 or 200 is rejected, and the fallback of 25 is returned.
     * The fallback itself is also clamped, so the result is always 1..180.
     */
    fun getPlaybackIntervalMinutes(placement: String = PLACEMENT_PLAYER_INTERVAL): Int {
        val itv = placementsMap[placement]?.intervalMinutes
        if (itv != null && itv in 1..180) return itv
        return playbackIntervalMinutes.coerceIn(1, 180)
    }

    /**
     * The time is written before the flag, so with both fields volatile, a reader that sees the
     * flag true also sees the new time.
     */
    fun recordAdUnlock() {
        lastAdUnlockTimeMs = System.currentTimeMillis()
        isSessionUnlocked = true
    }

    /**
     * Lets startRealtimeSync refuse to start a second loop while one is active.
     */
    private var syncJob: Job? = null

    /**
     * The first loop pass waits two minutes, since init already fetches once. The application
     * context is captured so the long-lived loop holds no Activity.
     */
    fun startRealtimeSync(context: Context) {
        if (syncJob?.isActive == true) return
        val appContext = context.applicationContext
        syncJob = CoroutineScope(Dispatchers.IO).launch {
            // Loop every 2 minutes to keep config dynamic and real-time synced from backend
            while (isActive) {
                delay(2 * 60 * 1000L)
                // fetchRemoteConfig launches its own coroutine and returns at once, so passes stay
                // two minutes apart whatever the response time. The catch keeps one failure from
                // ending the loop.
                try { fetchRemoteConfig(appContext) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Loads the cache synchronously so the fields are usable right away, then starts a network
     * fetch. A failure part-way through the try leaves the remaining fields at their defaults.
     */
    fun init(context: Context) {
        try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val cachedUrl = prefs.getString(KEY_ADMIN_SPONSOR_URL, null)
            if (!cachedUrl.isNullOrBlank()) sponsorUrl = cachedUrl

            isEnabled = prefs.getBoolean(KEY_IS_ENABLED, true)
            // Fallback chain: if the clicked key is absent and the legacy duration key holds 15,
            // the result is 15; if both are absent, the result is 10.
            durationClickedSeconds = prefs.getInt(KEY_DURATION_CLICKED, prefs.getInt(KEY_AD_DURATION, 10))
            durationNoClickSeconds = prefs.getInt(KEY_DURATION_NO_CLICK, 30)
            adDurationSeconds = durationClickedSeconds
            // Example: a stored 0 becomes 1 and 500 becomes 180.
            playbackIntervalMinutes = prefs.getInt(KEY_PLAYBACK_INTERVAL_MINUTES, 25).coerceIn(1, 180)

            // Each object-valued key replaces that map entry; non-object values are skipped, and
            // malformed JSON is ignored as a whole. Intervals are not range-checked here;
            // getPlaybackIntervalMinutes handles that when reading.
            val cachedPlacementsJson = prefs.getString(KEY_PLACEMENTS_JSON, null)
            if (!cachedPlacementsJson.isNullOrBlank()) {
                try {
                    val json = JSONObject(cachedPlacementsJson)
                    json.keys().forEach { k ->
                        val cp = json.optJSONObject(k)
                        if (cp != null) {
                            placementsMap[k] = PlacementConfig(
                                enabled = cp.optBoolean("enabled", true),
                                url = cp.optString("url", ""),
                                intervalMinutes = cp.optInt("interval_minutes", 25)
                            )
                        }
                    }
                } catch (_: Exception) {}
            }

            val cachedTitle = prefs.getString(KEY_DIALOG_TITLE, null)
            if (!cachedTitle.isNullOrBlank()) dialogTitle = cachedTitle
            val cachedMessage = prefs.getString(KEY_DIALOG_MESSAGE, null)
            if (!cachedMessage.isNullOrBlank()) dialogMessage = cachedMessage
            val cachedBtn = prefs.getString(KEY_BUTTON_TEXT, null)
            // A stored but blank text keeps the current default, while an absent key rebuilds the
            // label from the loaded duration. After any successful fetch the key is always
            // present.
            if (cachedBtn != null) {
                if (cachedBtn.isNotBlank()) buttonText = cachedBtn
            } else {
                buttonText = "🚀 Continue to Sponsor (${durationClickedSeconds}s)"
            }
            val cachedCancel = prefs.getString(KEY_CANCEL_TEXT, null)
            if (!cachedCancel.isNullOrBlank()) cancelText = cachedCancel

            _playerWebViewEnabled.value = prefs.getBoolean(KEY_PLAYER_WEBVIEW_ENABLED, true)
            _playerWebViewHideForVip.value = prefs.getBoolean(KEY_PLAYER_WEBVIEW_HIDE_VIP, false)
            // Example: a stored 2 becomes 5 and 400 becomes 300.
            _playerWebViewRefreshSeconds.intValue = prefs.getInt(KEY_PLAYER_WEBVIEW_REFRESH, 20).coerceIn(5, 300)

            // Only http(s) entries are kept. If parsing fails, the list stays empty and the player
            // WebView stays hidden.
            val cachedWvUrlsJson = prefs.getString(KEY_PLAYER_WEBVIEW_URLS, null)
            if (!cachedWvUrlsJson.isNullOrBlank()) {
                try {
                    val arr = JSONArray(cachedWvUrlsJson)
                    val list = mutableListOf<String>()
                    for (i in 0 until arr.length()) {
                        val u = arr.optString(i, "").trim()
                        if (u.startsWith("http://") || u.startsWith("https://")) list.add(u)
                    }
                    _playerWebViewUrls.value = list
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
        // Sits outside the try so the fetch runs even if reading the cache failed. Passing the
        // context lets the results be persisted.
        fetchRemoteConfig(context)
    }

    /**
     * Fire-and-forget on a new IO scope that is not tied to any lifecycle. A null context updates
     * memory only. Non-success responses and exceptions change nothing and do not bump
     * configVersion.
     */
    fun fetchRemoteConfig(context: Context? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getAdConfig()
                if (response.isSuccessful) {
                    // The body is read as a map whose values may arrive as Boolean, Number,
                    // String, Map or List, hence the type checks below.
                    val body = response.body()
                    
                    // 1. Sponsor URL
                    val remoteUrl = body?.get("sponsor_url")?.toString()?.trim()
                    // A changed URL clears the session unlock, so the user must unlock again
                    // against the new link.
                    if (!remoteUrl.isNullOrBlank() && remoteUrl.startsWith("http")) {
                        if (remoteUrl != sponsorUrl) { sponsorUrl = remoteUrl; isSessionUnlocked = false }
                    }

                    // 2. Master Enabled
                    val remoteEnabledObj = body?.get("enabled")
                    if (remoteEnabledObj != null) {
                        // Coercion: Numbers are true only when toInt gives 1 (1.0 is true, 2 is
                        // false), Strings only for "true" in any case or "1", and any other type
                        // counts as true.
                        val remoteEnabled = when (remoteEnabledObj) {
                            is Boolean -> remoteEnabledObj
                            is Number -> remoteEnabledObj.toInt() == 1
                            is String -> remoteEnabledObj.equals("true", ignoreCase = true) || remoteEnabledObj == "1"
                            else -> true
                        }
                        // Only switching ads back on clears the unlock; turning them off keeps the
                        // flag.
                        if (remoteEnabled != isEnabled) { isEnabled = remoteEnabled; if (remoteEnabled) isSessionUnlocked = false }
                    }

                    // 3. Durations
                    val dClicked = body?.get("duration_clicked") ?: body?.get("duration")
                    if (dClicked != null) {
                        // Example: "12.7" parses to 12 and is applied; 2 or 301 is ignored. An
                        // unparsable string gives 10, which is in range and so is applied.
                        val sec = (dClicked as? Number)?.toInt() ?: (dClicked as? String)?.toDoubleOrNull()?.toInt() ?: 10
                        if (sec in 3..300) { durationClickedSeconds = sec; adDurationSeconds = sec }
                    }
                    val dNoClick = body?.get("duration_no_click")
                    if (dNoClick != null) {
                        // An unparsable string yields 30, which passes the 5..300 check and is
                        // applied.
                        val sec = (dNoClick as? Number)?.toInt() ?: (dNoClick as? String)?.toDoubleOrNull()?.toInt() ?: 30
                        if (sec in 5..300) durationNoClickSeconds = sec
                    }

                    // 4. Global fallback Interval
                    val interval = body?.get("playback_interval_minutes")
                    if (interval != null) {
                        // An unparsable value yields 25, which is then applied since it lies in
                        // 1..180.
                        val m = (interval as? Number)?.toInt() ?: (interval as? String)?.toDoubleOrNull()?.toInt() ?: 25
                        if (m in 1..180) playbackIntervalMinutes = m
                    }

                    // 5. Raw Placements JSON
                    val placementsObj = body?.get("placements")
                    // Stays null unless "placements" is an object, so the cached placements are
                    // overwritten only by a real placements block.
                    var placementsJsonToSave: String? = null
                    if (placementsObj is Map<*, *>) {
                        val placementsJson = JSONObject()
                        // Only keys in this response are replaced. The saved JSON lists only these
                        // keys, so on the next init other keys come from the seeded defaults.
                        placementsObj.forEach { (key, valObj) ->
                            if (key != null) {
                                val k = key.toString()
                                if (valObj is Map<*, *>) {
                                    // Values are read by String key, so the unchecked cast only
                                    // affects lookup typing.
                                    val val_map = valObj as Map<String, Any?>
                                    val pEnabledObj = val_map["enabled"]
                                    // Same coercion as the master switch, so a missing "enabled"
                                    // leaves the placement on.
                                    val pEnabled = when (pEnabledObj) {
                                        is Boolean -> pEnabledObj
                                        is Number -> pEnabledObj.toInt() == 1
                                        is String -> pEnabledObj.equals("true", ignoreCase = true) || pEnabledObj == "1"
                                        else -> true
                                    }
                                    val pUrl = val_map["url"]?.toString()?.trim() ?: ""
                                    val pInterval = val_map["interval_minutes"]
                                    // Not range-checked here: a stored 0 or 500 is kept, and
                                    // getPlaybackIntervalMinutes later falls back to the global
                                    // interval.
                                    val pItv = when (pInterval) {
                                        is Number -> pInterval.toInt()
                                        is String -> pInterval.toDoubleOrNull()?.toInt() ?: 25
                                        else -> 25
                                    }

                                    placementsMap[k] = PlacementConfig(
                                        enabled = pEnabled,
                                        url = pUrl,
                                        intervalMinutes = pItv
                                    )

                                    // Mirrors the keys init reads back, so the cached form and
                                    // live map agree.
                                    val cpJson = JSONObject()
                                    cpJson.put("enabled", pEnabled)
                                    cpJson.put("url", pUrl)
                                    cpJson.put("interval_minutes", pItv)
                                    placementsJson.put(k, cpJson)
                                }
                            }
                        }
                        placementsJsonToSave = placementsJson.toString()
                    }

                    // 6. Dialog Labels
                    val dTitleVal = body?.get("dialog_title")?.toString()?.trim()
                    if (!dTitleVal.isNullOrBlank()) dialogTitle = dTitleVal
                    val dMsgVal = body?.get("dialog_message")?.toString()?.trim()
                    if (!dMsgVal.isNullOrBlank()) dialogMessage = dMsgVal
                    // A missing or blank label is rebuilt from durationClickedSeconds after step
                    // 3, so "duration_clicked": 15 in the same response yields "(15s)".
                    val btnVal = body?.get("button_text")?.toString()?.trim()
                    if (!btnVal.isNullOrBlank()) buttonText = btnVal
                    else buttonText = "🚀 Continue to Sponsor (${durationClickedSeconds}s)"
                    val cancelVal = body?.get("cancel_text")?.toString()?.trim()
                    if (!cancelVal.isNullOrBlank()) cancelText = cancelVal

                    // 7. Player WebView config, applied to the Compose states on the main thread
                    val playerWebViewObj = body?.get("player_webview")
                    // Stays null unless "urls" is a list, which tells both the state update and
                    // the save whether to replace the URL list.
                    var wvUrlsJsonToSave: String? = null
                    val wvParsedUrls = mutableListOf<String>()
                    if (playerWebViewObj is Map<*, *>) {
                        val wvContentMap = playerWebViewObj as Map<String, Any?>
                        val wvEnabledObj = wvContentMap["enabled"]
                        val wvEnabled = when (wvEnabledObj) {
                            is Boolean -> wvEnabledObj
                            is Number -> wvEnabledObj.toInt() == 1
                            is String -> wvEnabledObj.equals("true", ignoreCase = true) || wvEnabledObj == "1"
                            else -> true
                        }
                        // Unlike "enabled", anything other than a recognised true value counts as
                        // false here.
                        val wvHideVipObj = wvContentMap["hide_for_vip"]
                        val wvHideVip = when (wvHideVipObj) {
                            is Boolean -> wvHideVipObj
                            is Number -> wvHideVipObj.toInt() == 1
                            is String -> wvHideVipObj.equals("true", ignoreCase = true) || wvHideVipObj == "1"
                            else -> false
                        }
                        val wvRefreshObj = wvContentMap["refresh_seconds"]
                        // Examples: "12.5" gives 12, 2 gives 5, 999 gives 300, and a missing or
                        // unparsable value gives 20.
                        val wvRefresh = when (wvRefreshObj) {
                            is Number -> wvRefreshObj.toInt().coerceIn(5, 300)
                            is String -> (wvRefreshObj.toDoubleOrNull()?.toInt() ?: 20).coerceIn(5, 300)
                            else -> 20
                        }
                        
                        val wvUrlsObj = wvContentMap["urls"]
                        // A missing "urls" keeps the current list, while an empty list clears it.
                        // Duplicates are dropped in first-seen order.
                        if (wvUrlsObj is List<*>) {
                            val jArr = JSONArray()
                            wvUrlsObj.forEach { u ->
                                val uStr = u?.toString()?.trim() ?: ""
                                if (uStr.startsWith("http://") || uStr.startsWith("https://")) {
                                    if (!wvParsedUrls.contains(uStr)) {
                                        wvParsedUrls.add(uStr)
                                        jArr.put(uStr)
                                    }
                                }
                            }
                            wvUrlsJsonToSave = jArr.toString()
                        }

                        // Compose state is written on the main dispatcher. The version bump comes
                        // last, so an observer of configVersion sees the new values.
                        CoroutineScope(Dispatchers.Main).launch {
                            _playerWebViewEnabled.value = wvEnabled
                            _playerWebViewHideForVip.value = wvHideVip
                            _playerWebViewRefreshSeconds.intValue = wvRefresh
                            if (wvUrlsJsonToSave != null) {
                                _playerWebViewUrls.value = wvParsedUrls
                            }
                            _configVersion.intValue += 1
                        }
                    } else {
                        // The version is still bumped so observers refresh the non-Compose fields
                        // changed above.
                        CoroutineScope(Dispatchers.Main).launch {
                            _configVersion.intValue += 1
                        }
                    }

                    // Save all to SharedPreferences
                    if (context != null) {
                        try {
                            val wPrefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                            val editor = wPrefs.edit()
                            editor.putString(KEY_ADMIN_SPONSOR_URL, sponsorUrl)
                            editor.putBoolean(KEY_IS_ENABLED, isEnabled)
                            editor.putInt(KEY_AD_DURATION, durationClickedSeconds)
                            editor.putInt(KEY_DURATION_CLICKED, durationClickedSeconds)
                            editor.putInt(KEY_DURATION_NO_CLICK, durationNoClickSeconds)
                            editor.putInt(KEY_PLAYBACK_INTERVAL_MINUTES, playbackIntervalMinutes)
                            
                            editor.putString(KEY_DIALOG_TITLE, dialogTitle)
                            editor.putString(KEY_DIALOG_MESSAGE, dialogMessage)
                            editor.putString(KEY_BUTTON_TEXT, buttonText)
                            editor.putString(KEY_CANCEL_TEXT, cancelText)
                            
                            // Skipped when the response has no placements object, leaving the
                            // earlier cache intact.
                            if (placementsJsonToSave != null) editor.putString(KEY_PLACEMENTS_JSON, placementsJsonToSave)
                            
                            // The WebView values are recomputed from the response because the
                            // Compose states are updated asynchronously on main. These rules must
                            // match the block above, or the cache and live state diverge.
                            if (playerWebViewObj is Map<*, *>) {
                                val wvContentMap = playerWebViewObj as Map<String, Any?>
                                val wvEnabledObj = wvContentMap["enabled"]
                                val wvEnabled = when (wvEnabledObj) {
                                    is Boolean -> wvEnabledObj
                                    is Number -> wvEnabledObj.toInt() == 1
                                    is String -> wvEnabledObj.equals("true", ignoreCase = true) || wvEnabledObj == "1"
                                    else -> true
                                }
                                editor.putBoolean(KEY_PLAYER_WEBVIEW_ENABLED, wvEnabled)
                                
                                val wvHideVipObj = wvContentMap["hide_for_vip"]
                                val wvHideVip = when (wvHideVipObj) {
                                    is Boolean -> wvHideVipObj
                                    is Number -> wvHideVipObj.toInt() == 1
                                    is String -> wvHideVipObj.equals("true", ignoreCase = true) || wvHideVipObj == "1"
                                    else -> false
                                }
                                editor.putBoolean(KEY_PLAYER_WEBVIEW_HIDE_VIP, wvHideVip)

                                val wvRefreshObj = wvContentMap["refresh_seconds"]
                                val wvRefresh = when (wvRefreshObj) {
                                    is Number -> wvRefreshObj.toInt().coerceIn(5, 300)
                                    is String -> (wvRefreshObj.toDoubleOrNull()?.toInt() ?: 20).coerceIn(5, 300)
                                    else -> 20
                                }
                                editor.putInt(KEY_PLAYER_WEBVIEW_REFRESH, wvRefresh)
                                
                                if (wvUrlsJsonToSave != null) editor.putString(KEY_PLAYER_WEBVIEW_URLS, wvUrlsJsonToSave)
                            }
                            // apply() writes to disk asynchronously and reports no errors, so the
                            // catch only covers failures from getting or filling the editor.
                            editor.apply()
                        } catch (_: Exception) {}
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Fire-and-forget on the IO dispatcher. Network or serialization failures are dropped without
     * a retry, and the caller gets no result.
     */
    fun recordSponsorEvent(context: Context, eventType: String, videoTitle: String = "") {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val data = mapOf(
                    "event" to eventType,
                    "device_id" to AppAnalyticsManager.getDeviceId(context),
                    "device_model" to AppAnalyticsManager.getDeviceModel(),
                    "video_title" to videoTitle,
                    "app_version" to AppAnalyticsManager.getAppVersion()
                )
                RetrofitClient.apiService.recordAdEvent(data)
            } catch (_: Exception) {}
        }
    }

    /**
     * Always opens the global sponsorUrl rather than a placement URL. Returns false when launching
     * fails, for example if no app handles the intent.
     */
    fun openSponsorLink(context: Context): Boolean {
        return try {
            val targetUrl = sponsorUrl.trim().ifBlank { FALLBACK_URL }
            val finalUrl = if (targetUrl.startsWith("http://") || targetUrl.startsWith("https://")) targetUrl else "https://$targetUrl"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
            // NEW_TASK is required when context is not an Activity, such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
