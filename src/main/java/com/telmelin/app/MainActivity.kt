/*
 * Entry activity that starts the app's background services, turns launch and re-launch intents
 * into pending navigation requests, and hosts the Compose UI. handleIncomingIntent writes either a
 * detail-path/subject-id pair or a share flag into Compose state. MainAppScreen reads that state
 * on recomposition and clears it through its consumed callbacks. Play requests from the UI are
 * repackaged as string-keyed extras and sent to PlayerActivity. Each foreground return refreshes
 * remote sponsor, notice and referral data.
 */
package com.telmelin.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.google.firebase.messaging.FirebaseMessaging
import com.telmelin.app.data.analytics.AppAnalyticsManager
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.service.AppFirebaseMessagingService
import com.telmelin.app.ui.player.PlayerActivity
import com.telmelin.app.ui.splash.SplashScreen
import com.telmelin.app.ui.theme.StreamfitTheme
import com.telmelin.app.util.AppNoticePopupManager
import com.telmelin.app.util.DeviceUtils
import com.telmelin.app.util.ReferralManager
import com.telmelin.app.util.SponsorAdManager

class MainActivity : ComponentActivity() {
    private val repository = MovieRepository()
    /**
     * Detail path paired with subject id; subject id may be empty. Being Compose state, setting it
     * recomposes MainAppScreen, and it stays set until onClearDeepLink nulls it.
     */
    private val pendingDeepLink = mutableStateOf<Pair<String, String>?>(null)
    /**
     * Set by share or invite intents and reset by onClearShareDialog; works like
     * pendingDeepLink, but carries no payload.
     */
    private val pendingShareDialog = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each startup step is wrapped on its own, so an exception in one is swallowed and does
        // not stop the later steps or the UI from loading.
        runCatching {
            AppAnalyticsManager.getDeviceId(this)
        }

        runCatching {
            AppAnalyticsManager.startHeartbeat(this, lifecycleScope)
        }

        runCatching {
            ReferralManager.init(this)
        }
        
        // Initialize sponsor ad and notice popup managers, each guarded on its own
        runCatching {
            SponsorAdManager.init(this)
        }

        runCatching {
            SponsorAdManager.startRealtimeSync(this)
        }

        runCatching {
            AppNoticePopupManager.init(this)
        }

        runCatching {
            AppNoticePopupManager.startRealtimeSync(this)
        }

        // Runs before setContent, so a cold-start link is already in state when MainAppScreen
        // first composes; a recreated activity has consumed its link already.
        if (savedInstanceState == null) runCatching {
            handleIncomingIntent(intent)
        }

        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result
                    if (!token.isNullOrBlank()) {
                        AppFirebaseMessagingService.registerTokenWithServer(this@MainActivity, token)
                    }
                }

                // The launch ping is sent whether or not a token was obtained.
                AppFirebaseMessagingService.sendInstallPingAsync(
                    context = this@MainActivity,
                    source = "app_launch"
                )
            }
        } catch (e: Exception) {
            // App must not crash on cold start because of FCM token registration.
        }

        setContent {
            StreamfitTheme {
                // Starts false on TV devices, so the splash is skipped there. remember keeps the
                // flag across recompositions, so the splash shows at most once per composition.
                var showSplash by remember { 
                    mutableStateOf(!DeviceUtils.isTvDevice(this@MainActivity)) 
                }

                if (showSplash) {
                    SplashScreen(onTimeout = { showSplash = false })
                } else {
                    MainAppScreen(
                        repository = repository,
                        pendingDeepLink = pendingDeepLink.value,
                        onClearDeepLink = { pendingDeepLink.value = null },
                        pendingShareDialog = pendingShareDialog.value,
                        onClearShareDialog = { pendingShareDialog.value = false },
                        onPlayVideo = { url, videoTitle, subjectId, detailPath, coverUrl, seasonNum, episodeNum, startPositionMs, dubLanguage, dubSubjectId, dubDetailPath, dubName ->
                            val intent = Intent(this@MainActivity, PlayerActivity::class.java).apply {
                                // PlayerActivity reads these by exact key, so renaming a key here
                                // breaks playback data. The dub extras are only put when
                                // non-blank, which leaves them absent rather than empty.
                                putExtra("EXTRA_STREAM_URL", url)
                                putExtra("EXTRA_VIDEO_TITLE", videoTitle)
                                putExtra("EXTRA_SUBJECT_ID", subjectId)
                                putExtra("EXTRA_DETAIL_PATH", detailPath)
                                putExtra("EXTRA_COVER_URL", coverUrl)
                                if (dubLanguage != null && dubLanguage.isNotBlank()) putExtra("EXTRA_DUB_LANGUAGE", dubLanguage)
                                putExtra("EXTRA_SEASON_NUM", seasonNum)
                                putExtra("EXTRA_EPISODE_NUM", episodeNum)
                                putExtra("EXTRA_START_POSITION_MS", startPositionMs)
                                if (dubSubjectId != null && dubSubjectId.isNotBlank()) putExtra("EXTRA_DUB_SUBJECT_ID", dubSubjectId)
                                if (dubDetailPath != null && dubDetailPath.isNotBlank()) putExtra("EXTRA_DUB_DETAIL_PATH", dubDetailPath)
                                if (dubName != null && dubName.isNotBlank()) putExtra("EXTRA_DUB_NAME", dubName)
                            }
                            startActivity(intent)
                        }
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, not just the first launch, so remote config and referral state are
        // re-fetched each time the activity returns to the foreground.
        SponsorAdManager.fetchRemoteConfig(this)
        AppNoticePopupManager.fetchRemoteConfig(this)

        ReferralManager.syncWithServer(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the new one rather than the
        // launch intent.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(sourceIntent: Intent?) {
        val intent = sourceIntent ?: return

        // The plain "action" key is read only when EXTRA_ACTION is missing. An empty EXTRA_ACTION
        // still wins and leaves action blank.
        val action = intent.getStringExtra("EXTRA_ACTION") ?: intent.getStringExtra("action").orEmpty()
        val detailPathExtra = intent.getStringExtra("EXTRA_DETAIL_PATH").orEmpty()
        val subjectIdExtra = intent.getStringExtra("EXTRA_SUBJECT_ID").orEmpty()
        val targetUrl = intent.getStringExtra("EXTRA_TARGET_URL").orEmpty()

        // Share/invite requests passed through extras open the share dialog.
        if (
            action.equals("share", true) ||
            action.equals("invite", true) ||
            detailPathExtra.equals("share", true) ||
            detailPathExtra.equals("invite", true) ||
            subjectIdExtra.equals("share", true) ||
            targetUrl.contains("share", ignoreCase = true) ||
            targetUrl.contains("invite", ignoreCase = true)
        ) {
            // Share checks come before the detail-path check, so an intent that carries both opens
            // the share dialog. The targetUrl tests are substring matches, so any URL containing
            // "share" or "invite" qualifies.
            pendingShareDialog.value = true
            return
        }

        // Content detail passed through extras
        if (detailPathExtra.isNotBlank()) {
            pendingDeepLink.value = detailPathExtra to subjectIdExtra
            return
        }

        // Custom scheme/host/path deep links only.
        val uri = intent.data ?: return
        val scheme = uri.scheme ?: ""
        val host = uri.host ?: ""
        val path = uri.path ?: ""

        // Matches any nxly link whose host is "share" or whose path contains share/invite, plus an
        // exact /share or /invite path on the two listed web hosts.
        val isShareLink =
            (scheme == "nxly" && (host == "share" || path.contains("share") || path.contains("invite"))) ||
            ((host == "share.example" || host == "links.example") && (path == "/share" || path == "/invite"))

        if (isShareLink) {
            pendingShareDialog.value = true
            return
        }

        // Catches content links on any scheme. For example, path "/movie/abc-123?id=9" gives
        // detail path "abc-123" and subject id "9". The id parameter is tried before subject_id
        // here.
        val contentPathMatch = Regex("^/(?:movie|series|tv|detail)/(.*)$").find(path)
        if (contentPathMatch != null) {
            val detailPath = contentPathMatch.groupValues[1]
            val subjectId = uri.getQueryParameter("id")
                ?: uri.getQueryParameter("subject_id")
                ?: ""
            // A bare "/movie/" gives an empty group, so nothing is set and an nxly link continues
            // to the fallback below.
            if (detailPath.isNotBlank()) {
                pendingDeepLink.value = detailPath to subjectId
                return
            }
        }

        if (scheme == "nxly") {
            val detailPath = (uri.getQueryParameter("detail_path")
                ?: uri.getQueryParameter("path"))
                ?.takeIf { it.isNotBlank() }
                ?: path.removePrefix("/")
            val subjectId = uri.getQueryParameter("subject_id")
                ?: uri.getQueryParameter("id")
                ?: ""
            // A blank result, for example a link with no path and no parameters, sets nothing, so
            // the UI stays on its current screen.
            if (detailPath.isNotBlank()) {
                pendingDeepLink.value = detailPath to subjectId
            }
        }
    }
}
