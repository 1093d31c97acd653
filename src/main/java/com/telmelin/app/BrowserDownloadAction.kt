/*
 * Click handler that always calls AppUpdateManager.openBrowserDownload with the context and
 * version info. It then hides the dialog only for an optional update; when mustUpdate is true the
 * dialog stays open.
 */
package com.telmelin.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telmelin.app.data.model.AppVersionInfo
import com.telmelin.app.update.AppUpdateManager

class BrowserDownloadAction(
    private val context: Context,
    private val info: AppVersionInfo,
    private val showUpdateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        AppUpdateManager.openBrowserDownload(context, info)
        if (!info.mustUpdate) {
            showUpdateDialog.value = false
        }
    }
}
