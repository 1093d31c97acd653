/*
 * Keeps one device identity and the referral and premium status for the app, as Compose state that
 * screens can read and that persists in private shared preferences. init loads the saved values
 * and then starts syncWithServer, whose reply overwrites the state and is saved again.
 * claimReferral sends a typed code and, when the backend returns code 0, stores the new premium
 * expiry. Network calls run on the IO dispatcher, while state changes, preference writes and
 * callbacks run on the Main dispatcher. getDeviceId must resolve an ID before any request, because
 * every request body carries it.
 */
package com.telmelin.app.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telmelin.app.data.api.RetrofitClient
import java.util.UUID
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ReferralManager {
    private const val PREFS_NAME = "telmelin_referral_prefs"
    private const val KEY_PERSISTENT_DEVICE_ID = "persistent_device_id"
    private const val KEY_REFERRAL_CODE = "my_referral_code"
    private const val KEY_PREMIUM_UNTIL_MS = "premium_until_ms"
    private const val KEY_TOTAL_REFERRALS = "total_referrals"
    private const val KEY_HAS_CLAIMED = "has_claimed"
    private const val KEY_HAS_PROMPTED = "has_prompted_first_launch"

    /**
     * Backed by Compose snapshot state, so composables that read these values recompose when they
     * change. Only this object can assign them.
     */
    var myReferralCode by mutableStateOf("")
        private set
    var isPremium by mutableStateOf(false)
        private set
    var premiumDaysLeft by mutableIntStateOf(0)
        private set
    var totalReferrals by mutableIntStateOf(0)
        private set
    var hasClaimed by mutableStateOf(false)
        private set
    var hasPromptedFirstLaunch by mutableStateOf(false)
        private set

    /**
     * Plain field, not observable: the stored expiry in epoch milliseconds from which isPremium
     * and premiumDaysLeft are derived.
     */
    var premiumUntilMs: Long = 0L
        private set

    /**
     * Volatile so that a value written on one thread is seen by getDeviceId on another. Blank
     * means no ID has been resolved yet.
     */
    @Volatile
    var cachedDeviceId: String = ""
        private set

    /**
     * Resolves the ID once per process and then returns the cached value. The order is a usable
     * ANDROID_ID, then the persisted ID, then a new random ID, which is saved so later launches
     * reuse it.
     */
    fun getDeviceId(context: Context): String {
        if (cachedDeviceId.isNotBlank()) return cachedDeviceId
        return try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            
            // ANDROID_ID takes precedence when it is usable
            val androidId = Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
            // Writing the usable ANDROID_ID to preferences means that if it later reads as null or
            // blank, the same value comes from the persisted branch.
            val generatedId = if (androidId != null && androidId.isNotBlank() && androidId != "9774d56d682e549c") {
                // Persist it as the fallback value
                prefs.edit().putString(KEY_PERSISTENT_DEVICE_ID, androidId).apply()
                androidId
            } else {
                // ANDROID_ID is null, blank, or the known shared value, fall back to the persisted ID
                val persisted = prefs.getString(KEY_PERSISTENT_DEVICE_ID, null)
                if (!persisted.isNullOrBlank()) {
                    persisted
                } else {
                    // No persisted ID yet, generate and store a random one
                    val uuidStr = UUID.randomUUID().toString().replace("-", "").take(16).uppercase()
                    val newRandomId = "DEV_$uuidStr"
                    prefs.edit().putString(KEY_PERSISTENT_DEVICE_ID, newRandomId).apply()
                    newRandomId
                }
            }

            cachedDeviceId = generatedId
            generatedId
        } catch (e: Exception) {
            // A fallback from the build fingerprint hash with the minus sign removed, so a hash of
            // -12345 gives "DEV_12345". It is cached but not persisted.
            cachedDeviceId = "DEV_${Build.FINGERPRINT.hashCode().toString().replace("-", "")}"
            cachedDeviceId
        }
    }

    /**
     * Checks the clock on each call, unlike the isPremium state, which only changes when
     * updatePremiumState runs.
     */
    fun isUserPremium(): Boolean {
        return premiumUntilMs > System.currentTimeMillis()
    }

    /**
     * Uses the application context so the object never holds an Activity. A failure while loading
     * preferences is swallowed, and the server sync still starts.
     */
    fun init(context: Context) {
        val appContext = context.applicationContext
        try {
            getDeviceId(appContext)
            val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            
            myReferralCode = prefs.getString(KEY_REFERRAL_CODE, "") ?: ""
            premiumUntilMs = prefs.getLong(KEY_PREMIUM_UNTIL_MS, 0L)
            totalReferrals = prefs.getInt(KEY_TOTAL_REFERRALS, 0)
            hasClaimed = prefs.getBoolean(KEY_HAS_CLAIMED, false)
            hasPromptedFirstLaunch = prefs.getBoolean(KEY_HAS_PROMPTED, false)

            updatePremiumState()
        } catch (e: Exception) {
        }

        syncWithServer(appContext)
    }

    /**
     * Derives the premium flags from premiumUntilMs and the current time. Partial days round up:
     * 1.5 days left (129,600,000 ms) shows as 2, and 10 ms left shows as 1.
     */
    private fun updatePremiumState() {
        val now = System.currentTimeMillis()
        if (premiumUntilMs > now) {
            isPremium = true
            val remainingMs = premiumUntilMs - now
            premiumDaysLeft = ceil(remainingMs.toDouble() / (1000.0 * 60 * 60 * 24)).toInt().coerceAtLeast(1)
        } else {
            isPremium = false
            premiumDaysLeft = 0
        }
    }

    /**
     * Sets the in-memory flag before the write, so the UI updates even if saving the preference
     * fails.
     */
    fun markFirstLaunchPrompted(context: Context) {
        hasPromptedFirstLaunch = true
        try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putBoolean(KEY_HAS_PROMPTED, true).apply()
        } catch (e: Exception) {
        }
    }

    /**
     * Sends the device ID and model, then applies the reply. onComplete receives true only after
     * the state has been applied and the write queued, and false on an HTTP error or an exception.
     */
    fun syncWithServer(context: Context, onComplete: ((Boolean) -> Unit)? = null) {
        val devId = getDeviceId(context)
        // Trimming removes the edge space when either Build field is empty.
        val model = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val body = mapOf(
                    "device_id" to devId,
                    "device_model" to model
                )
                val response = RetrofitClient.apiService.syncReferral(body)
                if (response.isSuccessful) {
                    val res = response.body()
                    // Every missing or wrongly typed field falls back to blank, false or 0, so a
                    // sparse reply clears premium and referral data except the code.
                    val code = res?.get("referral_code")?.toString() ?: ""
                    val backendIsPremium = res?.get("is_premium") as? Boolean ?: false
                    val daysLeft = (res?.get("premium_days_left") as? Number)?.toInt() ?: 0
                    val premiumUntilSec = (res?.get("premium_until") as? Number)?.toDouble() ?: 0.0
                    val totalRef = (res?.get("total_referrals") as? Number)?.toInt() ?: 0
                    val claimedState = res?.get("has_claimed") as? Boolean ?: false

                    // The backend sends seconds, possibly fractional, so 12.5 becomes 12500 ms.
                    val untilMs = (premiumUntilSec * 1000).toLong()

                    // Assignments happen on Main because Compose state is read by the UI there.
                    CoroutineScope(Dispatchers.Main).launch {
                        // A blank code keeps the referral code already loaded instead of erasing
                        // it.
                        if (code.isNotBlank()) {
                            myReferralCode = code
                        }
                        premiumUntilMs = untilMs
                        isPremium = backendIsPremium || (premiumUntilMs > System.currentTimeMillis())
                        premiumDaysLeft = daysLeft
                        totalReferrals = totalRef
                        hasClaimed = claimedState
                        // Recomputes isPremium and premiumDaysLeft from premiumUntilMs and the
                        // current clock, so the final values follow the stored expiry.
                        updatePremiumState()

                        try {
                            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                            prefs.edit()
                                .putString(KEY_REFERRAL_CODE, myReferralCode)
                                .putLong(KEY_PREMIUM_UNTIL_MS, premiumUntilMs)
                                .putInt(KEY_TOTAL_REFERRALS, totalReferrals)
                                .putBoolean(KEY_HAS_CLAIMED, hasClaimed)
                                .apply()
                        } catch (_: Exception) {}
                        onComplete?.invoke(true)
                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch { onComplete?.invoke(false) }
                }
            } catch (e: Exception) {
                CoroutineScope(Dispatchers.Main).launch { onComplete?.invoke(false) }
            }
        }
    }

    /**
     * Normalises the input before checking it: " ab12cd " becomes "AB12CD" and passes. A length
     * other than 6 fails at once, on the caller's thread, with no request sent.
     */
    fun claimReferral(context: Context, inputCode: String, onResult: (Boolean, String) -> Unit) {
        val devId = getDeviceId(context)
        val cleanCode = inputCode.trim().uppercase()
        val model = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

        if (cleanCode.length != 6) {
            onResult(false, "Referral code must be 6 characters.")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val body = mapOf(
                    "device_id" to devId,
                    "referral_code" to cleanCode,
                    "device_model" to model
                )
                val response = RetrofitClient.apiService.claimReferral(body)
                if (response.isSuccessful) {
                    val res = response.body()
                    // A missing or non-numeric "code" is read as 1, so only an explicit 0 counts
                    // as success.
                    val code = (res?.get("code") as? Number)?.toInt() ?: 1
                    if (code == 0) {
                        // The reply's message is preferred, and the fixed text is shown only when
                        // it is absent.
                        val msg = res?.get("message")?.toString() ?: "3 Days VIP Premium activated!"
                        val premiumUntilSec = (res?.get("premium_until") as? Number)?.toDouble() ?: 0.0
                        val untilMs = (premiumUntilSec * 1000).toLong()

                        CoroutineScope(Dispatchers.Main).launch {
                            premiumUntilMs = untilMs
                            hasClaimed = true
                            // A successful claim also marks the first-launch prompt as done, so
                            // the prompt is not shown again.
                            hasPromptedFirstLaunch = true
                            updatePremiumState()

                            try {
                                val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                                prefs.edit()
                                    .putLong(KEY_PREMIUM_UNTIL_MS, premiumUntilMs)
                                    .putBoolean(KEY_HAS_CLAIMED, true)
                                    .putBoolean(KEY_HAS_PROMPTED, true)
                                    .apply()
                            } catch (_: Exception) {}
                            onResult(true, msg)
                        }
                    } else {
                        // Covers an HTTP success whose body reports a nonzero code, using the
                        // backend's "error" text when present.
                        val errorMsg = res?.get("error")?.toString() ?: "Failed to claim referral."
                        CoroutineScope(Dispatchers.Main).launch { onResult(false, errorMsg) }
                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        onResult(false, "Network error. Please try again.")
                    }
                }
            } catch (e: Exception) {
                CoroutineScope(Dispatchers.Main).launch {
                    // Exceptions such as a timeout or a parse failure pass their own message to
                    // the caller when there is one.
                    onResult(false, e.localizedMessage ?: "Connection error.")
                }
            }
        }
    }
}
