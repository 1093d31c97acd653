/*
 * Checks a remote version record against a fixed local version code and, when it is newer, sends
 * the user to its APK link in an external browser. checkForUpdate yields the newer AppVersionInfo
 * or null. Callers pass that record to startDownloadAndInstall or openBrowserDownload, which build
 * the link through getResolvedUrl and start a VIEW intent. One MovieRepository is held for the
 * object's whole lifetime.
 */
package com.telmelin.app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.telmelin.app.data.model.AppVersionInfo
import com.telmelin.app.data.repository.MovieRepository

object AppUpdateManager {
    private val repository = MovieRepository()

    // Base used for relative APK paths.
    private const val BASE_URL = "https://downloads.example/"

    suspend fun checkForUpdate(): AppVersionInfo? {
        // A null reply from the repository returns null, the same result as "no update".
        val remote = repository.checkAppVersion() ?: return null
        val currentVersionCode = 37
        // The comparison is strict, so a remote code of 37 returns null and 38 returns the record.
        return if (remote.versionCode > currentVersionCode) remote else null
    }

    fun getResolvedUrl(versionInfo: AppVersionInfo): String {
        val raw = versionInfo.apkUrl.trim()
        // Absolute http(s) links pass through unchanged. Relative ones are joined with exactly one
        // slash, so "/files/app.apk" and "files/app.apk" give the same URL.
        return if (raw.startsWith("http://") || raw.startsWith("https://")) {
            raw
        } else {
            "${BASE_URL.trimEnd('/')}/${raw.trimStart('/')}"
        }
    }

    /**
     * Opens the APK download URL in the device browser.
     * No in-app download.
     */
    fun openBrowserDownload(context: Context, versionInfo: AppVersionInfo) {
        val resolvedUrl = getResolvedUrl(versionInfo)
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(resolvedUrl))
            // NEW_TASK is needed so a non-Activity context can start the browser.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Toast.makeText(context, "Opening download in browser...", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // A failure, such as no app handling the URI, is reported only in a long toast and is
            // not rethrown.
            Toast.makeText(context, "Unable to open browser: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    // Opens the download in the browser.
    fun startDownloadAndInstall(context: Context, versionInfo: AppVersionInfo) {
        openBrowserDownload(context, versionInfo)
    }
}
