/*
 * Click handler that sets isDownloading to true before calling
 * AppUpdateManager.startDownloadAndInstall, then hides the dialog only for an optional update.
 * Nothing here resets the flag; when mustUpdate is true the dialog stays visible.
 */
package com.telmelin.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telmelin.app.data.model.AppVersionInfo
import com.telmelin.app.update.AppUpdateManager

class DownloadAndInstallAction(
    private val context: Context,
    private val info: AppVersionInfo,
    private val isDownloading: MutableState<Boolean>,
    private val showUpdateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isDownloading.value = true
        AppUpdateManager.startDownloadAndInstall(context, info)
        if (!info.mustUpdate) {
            showUpdateDialog.value = false
        }
    }
}
